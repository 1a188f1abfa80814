/*
 * Runs two kinds of HTTPS request off the main thread with AsyncTask and hands each outcome to a
 * caller's callback as an APIRequestResult. CardDetailRetriever POSTs a user's details as JSON and
 * maps the reply to Success, NotFound or Error, while ImageRetriever GETs a URL, decodes the body
 * into a bitmap and tags each result with the caller's tag. The companion object starts the tasks
 * and keeps one shared reference per kind. Each task clears that reference when it finishes or is
 * cancelled, but only if it is still the current one. cancelActiveRequests cancels whatever those
 * references hold, and the callback of a cancelled task is not called.
 */
package au.gov.brarero.abtc.utilities

import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.JsonWriter
import android.util.Log

import au.gov.brarero.abtc.data.models.APECUser
import au.gov.brarero.abtc.data.models.internal.APECAPIError
import au.gov.brarero.abtc.data.models.internal.APECAPIErrorContainer
import au.gov.brarero.abtc.enums.APIRequestResult

import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.NoSuchElementException

import javax.net.ssl.HttpsURLConnection

class APIHelper {

    /**
     * Holds the user and callback for one card lookup; an AsyncTask can be executed only once, so
     * each request needs a new instance.
     */
    private class CardDetailRetriever(val user: APECUser, val callback: (APIRequestResult) -> Unit) : AsyncTask<Any, Void, APIRequestResult>() {

        /**
         * The params are ignored; the request reads the user passed to the constructor.
         */
        override fun doInBackground(vararg params: Any?): APIRequestResult = retrieveCardDetails(user)

        override fun onPostExecute(result: APIRequestResult) {
            super.onPostExecute(result)
            // Clear the shared reference before the callback so a new request started from the
            // callback is not wiped out; a newer request's reference stays.
            if (currentCardRequest === this) currentCardRequest = null
            // onPostExecute runs on the main thread, so the callback does too.
            callback(result)
        }

        // A cancelled task ends here instead of onPostExecute, without a callback: whoever cancels
        // resets its own screen.
        override fun onCancelled(result: APIRequestResult?) {
            if (currentCardRequest === this) currentCardRequest = null
        }

        /**
         * A bad URL, an exception inside the request or an unexpected status all come back as
         * Error values rather than thrown exceptions, so the callback gets a result.
         */
        private fun retrieveCardDetails(user: APECUser): APIRequestResult {
            Log.d("**", "Starting request, good luck")
            // Set up the URL
            val url = try {
                // The abtc.cardservice.url system property overrides the address; when it is
                // unset, the built-in default is used.
                URL(System.getProperty("abtc.cardservice.url", "https://api.cardservice.example/v1/admincardforholder"))
            } catch (e: MalformedURLException) {
                return APIRequestResult.Error("Unable to find address for request")
            }

            // Set up the http connection
            val conn = url.openConnection() as HttpsURLConnection
            // Headers and method are set before any stream is opened, because HttpURLConnection
            // rejects request property changes once connected.
            conn.apply {
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
                requestMethod = "POST"
                // The API key comes from APECKeys.keyMap; if that entry is missing, the header is
                // sent with an empty value.
                setRequestProperty("x-api-key", APECKeys.keyMap["E9"] ?: "")
            }

            return try {

                // This is a post
                conn.apply {
                    doOutput = true
                    // A chunk length of 0 picks the default chunk size; this must be set before
                    // the output stream is opened, and it lets the body stream out without being
                    // buffered to learn its length.
                    setChunkedStreamingMode(0)
                }

                // Write the json
                val out = BufferedOutputStream(conn.outputStream)
                // writeCardRequestBody closes the writer, which flushes and ends the body; the
                // request must be complete before responseCode below waits for the reply.
                writeCardRequestBody(out, user)

                // Get the response
                val responseCode = conn.responseCode

                // A cancelled task returns an error carrying the response code, which goes to
                // onCancelled rather than to the callback.
                if (isCancelled) {
                    APIRequestResult.Error(null, responseCode)
                } else {
                    when (responseCode) {
                        // A body of exactly [] (an empty JSON array) means no card matched, and
                        // any other non-empty body is returned raw for the caller to parse. An
                        // empty body gives null, so !! throws and the catch below returns an
                        // Error.
                        HttpURLConnection.HTTP_OK -> {
                            val inputStream = BufferedInputStream(conn.inputStream)
                            val response = readRequestResponse(inputStream)
                            if (response == "[]") {
                                APIRequestResult.NotFound()
                            } else {
                                APIRequestResult.Success(response!!)
                            }
                        }
                        // A 500 can still mean not found: the error JSON is read from errorStream,
                        // and if its first error's detail contains NOT_FOUND_COMPARISON_TEXT,
                        // ignoring case, the result is NotFound; an unparsable or empty error body
                        // gives Error with the code.
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                            val inputStream = BufferedInputStream(conn.errorStream)
                            val response = readRequestResponse(inputStream)
                            val error = getValidError(response)
                            if (error?.detail?.contains(APECConstants.NOT_FOUND_COMPARISON_TEXT, ignoreCase = true) == true) {
                                APIRequestResult.NotFound()
                            } else {
                                APIRequestResult.Error(null, responseCode)
                            }
                        }
                        else -> APIRequestResult.Error(null, responseCode)
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown while writing, connecting or reading, including I/O
                // failures after cancel(true) interrupts the thread, becomes an Error carrying the
                // exception.
                APIRequestResult.Error(exception = e)
            } finally {
                // disconnect runs on every path once the try is entered.
                conn.disconnect()
            }

        }

        /**
         * Produces {"data": {...}}, with the user object nested under data; closing the JsonWriter
         * also closes the OutputStreamWriter and the connection's output stream beneath it.
         */
        private fun writeCardRequestBody(out: BufferedOutputStream, user: APECUser) {
            JsonWriter(OutputStreamWriter(out, "UTF-8")).apply {
                beginObject()
                name("data")
                writeUserObject(this, user)
                endObject()
                close()
            }
        }

        private fun writeUserObject(writer: JsonWriter, user: APECUser) {
            writer.apply {
                beginObject()
                name("userEmail").value(user.email)
                name("userPassportNumber").value(user.passportNumber)
                name("userDateOfBirth").value(user.dateOfBirth)
                name("userApplicationID").value(user.applicationId)
                endObject()
            }
        }

        /**
         * Reads the whole stream as UTF-8 text and closes it through use; an empty body returns
         * null, so callers treat no content the same as no body.
         */
        private fun readRequestResponse(input: InputStream): String? {
            val response = input.bufferedReader().use { it.readText() }
            return if (response.isEmpty()) null else response
        }

        /**
         * Null or blank input returns null without creating a Gson; JSON that doesn't fit the
         * container throws JsonParseException or its subclass JsonSyntaxException, which also
         * yields null.
         */
        private fun parseAPIError(errorString: String?): APECAPIErrorContainer? {
            return if (errorString.isNullOrBlank()) {
                null
            } else {
                val gson = Gson()
                try {
                    gson.fromJson(errorString, APECAPIErrorContainer::class.java)
                } catch (e: JsonParseException) {
                    null
                }
            }
        }

        private fun getValidError(errorString: String?): APECAPIError? {
            val errorContainer: APECAPIErrorContainer? = parseAPIError(errorString)
            // errors?.isEmpty() != false is true both when errors is null and when it is empty, so
            // only a non-empty list reaches first().
            return if (errorContainer == null || errorContainer.errors?.isEmpty() != false) {
                null
            } else {
                try {
                    errorContainer.errors.first()
                } catch (e: NoSuchElementException) {
                    null
                }
            }
        }
    }

    /**
     * Each instance fetches one image URL; tag is copied onto every result so the callback can
     * tell which request a result belongs to.
     */
    private class ImageRetriever(val url: String, val tag: String, val callback: (APIRequestResult) -> Unit) : AsyncTask<String, Void, APIRequestResult>() {

        override fun doInBackground(vararg params: String?): APIRequestResult = retrieveImageData(url, tag)

        override fun onPostExecute(result: APIRequestResult) {
            // The identity check works as in CardDetailRetriever: a newer image request's
            // reference is left in place.
            if (currentImageRequest === this) currentImageRequest = null
            callback(result)
        }

        override fun onCancelled(result: APIRequestResult?) {
            if (currentImageRequest === this) currentImageRequest = null
        }

        private fun retrieveImageData(urlString: String, tag: String): APIRequestResult {

            // Opening is inside the try, so a malformed URL or a connection that is not HTTPS (a
            // failed cast) returns a tagged Error before any request is sent.
            val conn = try {
                URL(urlString).openConnection() as HttpsURLConnection
            } catch (e: Exception) {
                return APIRequestResult.Error(exception = e, targetTag = tag)
            }
            // No method is set, so the request is a GET; reading responseCode below is what sends
            // it.
            conn.setRequestProperty("Cache-Control", "no-cache")

            return try {

                val responseCode = conn.responseCode

                // Cancellation is checked only after the status arrives. A 404 maps to NotFound,
                // and any other non-200 status maps to Error with that code.
                if (isCancelled || responseCode != HttpURLConnection.HTTP_OK) {
                    if (isCancelled) {
                        APIRequestResult.Error(code = responseCode, targetTag = tag)
                    }
                    else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        APIRequestResult.NotFound(targetTag = tag)
                    } else {
                        APIRequestResult.Error(code = responseCode, targetTag = tag)
                    }
                } else {
                    BufferedInputStream(conn.inputStream).use {
                        Log.d("**", "Ready!")
                        val imageData: ByteArray = it.readBytes()
                        // Only decode when the whole body arrived; -1 means the length wasn't sent
                        // (chunked or compressed), and readBytes read to the end.
                        if (conn.contentLength == -1 || imageData.size == conn.contentLength) {
                            val image = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                            // decodeByteArray returns null when the bytes are not a decodable
                            // image, and that is reported as NotFound rather than Error.
                            if (image == null) APIRequestResult.NotFound(targetTag = tag) else APIRequestResult.Success(image)
                        } else {
                            // For example, a Content-Length of 2048 with only 1500 bytes read
                            // lands here.
                            APIRequestResult.Error(message = "Incomplete image download", targetTag = tag)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("**", String.format("Caught an exception: %s %s", e.toString(), e.message))
                APIRequestResult.Error(exception = e, targetTag = tag)
            } finally {
                conn.disconnect()
            }

        }

    }

    companion object {

        /**
         * Only the most recent request of each kind is tracked; starting another replaces the
         * reference without cancelling the earlier task, whose callback still fires.
         */
        private var currentCardRequest: CardDetailRetriever? = null
        private var currentImageRequest: ImageRetriever? = null

        fun beginCardDetailsRequest(user: APECUser, callback: (APIRequestResult) -> Unit) {
            currentCardRequest = CardDetailRetriever(user, callback)
            // AsyncTask requires execute to be called on the main thread; the result later reaches
            // the callback on that thread.
            currentCardRequest!!.execute()
        }

        fun beginImageDataRequest(url: String, tag: String, callback: (APIRequestResult) -> Unit) {
            currentImageRequest = ImageRetriever(url, tag, callback)
            currentImageRequest!!.execute()
        }

        /**
         * Cancelling interrupts the worker thread; the task then ends in onCancelled, and its
         * callback isn't called.
         */
        fun cancelActiveRequests() {
            Log.d("**", "Got cancel request")
            // Cancels at most one task of each kind, the ones still referenced; tasks replaced
            // earlier keep running.
            currentImageRequest?.cancel(true)
            currentCardRequest?.cancel(true)
        }

    }

}
