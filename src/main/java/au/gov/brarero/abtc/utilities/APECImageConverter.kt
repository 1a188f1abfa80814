/*
 * Converts images between Bitmaps and Base64 PNG strings away from the main thread. Each request
 * starts an AsyncTask on the shared thread pool. The companion lists keep each task until it
 * finishes or is cancelled, so cancelActiveRequests can reach every running task. Results reach
 * the caller's callback in onPostExecute, and a cancelled task never calls it.
 */
package au.gov.brarero.abtc.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream

class APECImageConverter{
  companion object {
    /**
     * Each started task stays here until its own onPostExecute or onCancelled removes it.
     */
    private var currentStringRequests = ArrayList<BitmapToStringConverter>()
    private var currentBitmapRequests = ArrayList<StringToBitmapConverter>()

    fun convertBitmapsToStrings(imageBitmaps:ArrayList<Bitmap?>, callback:(ArrayList<String?>)->Unit) {
      val converter = BitmapToStringConverter(imageBitmaps,callback)
      currentStringRequests.add(converter)
      converter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun convertStringsToBitmaps(imageStrings:ArrayList<String>, callback:(ArrayList<Bitmap?>)->Unit) {
      val converter = StringToBitmapConverter(imageStrings,callback)
      currentBitmapRequests.add(converter)
      converter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * A cancelled task removes itself from its list in onCancelled.
     */
    fun cancelActiveRequests() {
      Log.d("**","Got cancel request")
      for (converter in currentStringRequests) {
        // cancel(true) may interrupt the worker thread. doInBackground also checks isCancelled
        // before each item, and onCancelled then runs in place of onPostExecute, so the callback
        // is not invoked.
        converter.cancel(true)
      }
      for (converter in currentBitmapRequests) {
        converter.cancel(true)
      }
    }
  }

  private class BitmapToStringConverter(val imageBitmaps:ArrayList<Bitmap?>,val callback: (ArrayList<String?>) -> Unit): AsyncTask<Any,Void,ArrayList<String?>>() {
    override fun doInBackground(vararg params: Any): ArrayList<String?> {
      val stringsToReturn = ArrayList<String?>()

      for (imageBitmap in imageBitmaps) {
        // Once the task is cancelled, every remaining item is skipped, so the result is shorter
        // than the input.
        if (isCancelled)
          continue
        // Appended in input order, so each result sits at its input's position.
        stringsToReturn.add(if (imageBitmap != null) { convertBitmapToString(imageBitmap) } else { null })
      }

      return stringsToReturn
    }

    override fun onPostExecute(result: ArrayList<String?>) {
      super.onPostExecute(result)
      currentStringRequests.remove(this)
      callback(result)
    }

    override fun onCancelled(result: ArrayList<String?>?) {
      currentStringRequests.remove(this)
    }

    private fun convertBitmapToString(imageData:Bitmap):String {
      val byteArrayOutputStream = ByteArrayOutputStream()
      // PNG is lossless, so the quality argument 100 does not change the output. Base64.DEFAULT
      // also inserts line breaks into the encoded text.
      imageData.compress(Bitmap.CompressFormat.PNG,100,byteArrayOutputStream)
      val imageBytes = byteArrayOutputStream.toByteArray()
      byteArrayOutputStream.reset()
      return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }
  }

  private class StringToBitmapConverter(val imageStrings: ArrayList<String>,val callback:(ArrayList<Bitmap?>) -> Unit): AsyncTask<Any,Void,ArrayList<Bitmap?>>() {
    override fun doInBackground(vararg params: Any): ArrayList<Bitmap?> {
      val bitmapsToReturn = ArrayList<Bitmap?>()

      for (imageString in imageStrings) {
        if (isCancelled)
          continue
        // Empty strings map to null; results are appended in input order.
        bitmapsToReturn.add(if (imageString.isNotEmpty()) { convertStringToBitmap(imageString)} else { null })
      }

      return bitmapsToReturn
    }

    override fun onPostExecute(result: ArrayList<Bitmap?>) {
      super.onPostExecute(result)
      currentBitmapRequests.remove(this)
      callback(result)
    }

    override fun onCancelled(result: ArrayList<Bitmap?>?) {
      currentBitmapRequests.remove(this)
    }

    private fun convertStringToBitmap(imageString: String):Bitmap? {
      // Malformed Base64 yields null instead of throwing. decodeByteArray also returns null for
      // bytes that are not a decodable image, so a null entry can mean either failure.
      val imageBytes = try { Base64.decode(imageString, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return null }
      return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }
  }

}
