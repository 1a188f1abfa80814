/*
 * Keeps the signed-in card in process-wide state and moves it between memory, encrypted
 * preferences and the card service. The companion object is also a coroutine scope, on a
 * SupervisorJob with the IO dispatcher, so one failed child job cancels neither the scope nor its
 * siblings. Storage calls go through preferences(), which records the first Application it is
 * given, while encryption, lookups and service callbacks are handed to small helper objects that
 * are invoked with (). A card held in memory through setCardDetails is written by
 * storeCardComponents or sendFullCardToStorage and read back by getCardData and getStoredImages.
 * logout clears memory only and clearUserData clears storage only, so a full wipe needs both.
 */
package au.gov.brarero.abtc.data

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Bitmap
import au.gov.brarero.abtc.data.models.APECCard
import au.gov.brarero.abtc.data.models.APECCardContainer
import au.gov.brarero.abtc.data.models.APECUser
import au.gov.brarero.abtc.enums.APIRequestResult
import au.gov.brarero.abtc.utilities.APECConstants
import au.gov.brarero.abtc.utilities.APECImageConverter
import au.gov.brarero.abtc.utilities.APIHelper
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import java.security.GeneralSecurityException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume

/**
 * The data layer: the card held in memory, the encrypted store of PIN, card and images, and the
 * card service requests. The classes beside it in this package are its pieces.
 */
class DataManager {
    /**
     * Work started with launch, such as the image load, runs off the main thread on IO, and a
     * failure in one job leaves the scope usable for later ones.
     */
    companion object : CoroutineScope {
        override val coroutineContext = SupervisorJob() + Dispatchers.IO

        enum class Environment { PRODUCTION, UAT }

        var environment: Environment? = Environment.PRODUCTION

        /**
         * Filled by preferences() on the first storage call while it is still null; a later call
         * with another Application does not replace it.
         */
        var applicationContext: Application? = null

        /**
         * Built on the first read of value, and the same manager is returned from then on.
         */
        val keysetManager: Lazy<AndroidKeysetManager> = lazy(KeysetManagerLazy)

        /**
         * Kept so that logout can cancel an image load that is still running.
         */
        var imageLoadJob: Job? = null

        /**
         * A PIN login refreshes the card when online; registration and a finished refresh clear it.
         */
        var refreshRequired = true

        /**
         * Written only by setCardDetails and cleared by logout; sendFullCardToStorage stores
         * whatever it holds at that moment.
         */
        private var cardDetails: APECCard? = null

        @JvmField var cardPhotoAsBitmap: Bitmap? = null
        @JvmField var cardSignatureAsBitmap: Bitmap? = null
        var cardPhotoAsString: String? = null
        var cardSignatureAsString: String? = null

        /**
         * Each of these three calls builds a one-shot helper and invokes it, suspending until the
         * helper finishes.
         */
        suspend fun getKeysetManager(application: Application) = KeysetManagerBuilder(application)()

        suspend fun encryptDataString(data: String, application: Application) = EncryptDataString(application, data)()

        suspend fun decryptDataString(data: String, application: Application) = DecryptDataString(application, data)()

        /**
         * The application argument is used only to fill applicationContext;
         * SharedPreferencesProvider is called with no arguments.
         */
        private fun preferences(application: Application): SharedPreferences {
            if (applicationContext == null) applicationContext = application
            return SharedPreferencesProvider()
        }

        /**
         * Returns default when the key is absent.
         */
        fun getDataStringWithKey(key: String, default: String?, application: Application): String? =
            preferences(application).getString(key, default)

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background;
         * putting a null value removes the key.
         */
        fun setDataStringWithKey(key: String, value: String?, application: Application) =
            preferences(application).edit().putString(key, value).apply()

        fun containsKey(key: String, application: Application) = preferences(application).contains(key)

        /**
         * All four keys are removed in one edit and committed together, and any other key is kept.
         */
        fun clearUserData(application: Application) {
            preferences(application).edit().apply {
                listOf(APECConstants.DataStorageKey.USER_PIN, APECConstants.DataStorageKey.USER_CARD,
                    APECConstants.DataStorageKey.CARD_PHOTO, APECConstants.DataStorageKey.CARD_SIGNATURE)
                    .forEach { remove(it.tagValue) }
            }.apply()
        }

        /**
         * runBlocking holds the calling thread until the PIN helper finishes, so the caller gets a
         * plain value back.
         */
        fun getUserPin(application: Application) = runBlocking { GetUserPin(application)() }

        fun setUserPin(pin: String, application: Application) = runBlocking { SetUserPin(application, pin)() }

        fun getCardDetails() = cardDetails

        fun setCardDetails(card: APECCard) {
            cardDetails = card
        }

        fun getCardPhotoAsBitmap() = cardPhotoAsBitmap

        fun getCardSignatureAsBitmap() = cardSignatureAsBitmap

        /**
         * The card kept in storage, or null when there is none or it cannot be decrypted.
         */
        fun getCardData(application: Application): APECCard? =
            getDataStringWithKey(APECConstants.DataStorageKey.USER_CARD.tagValue, null, application)?.let {
                try {
                    // Only GeneralSecurityException is turned into null; a JsonSyntaxException
                    // from a card that decrypts but does not parse still reaches the caller.
                    Gson().fromJson(runBlocking { CardStringToParse(it, application)() }, APECCard::class.java)
                } catch (e: GeneralSecurityException) {
                    null
                }
            }

        /**
         * Reads a card service answer of the form {"data": {card}}, stamped with the time it came.
         */
        fun parseCardDetails(data: String): APECCard {
            // Gson gives null for empty input and leaves data null when there is no "data" member;
            // both cases raise the same exception callers already get for bad JSON.
            val card = Gson().fromJson(data, APECCardContainer::class.java)?.data
                ?: throw JsonSyntaxException("No card in the response")
            // The stamp is UTC with milliseconds and a literal Z, in the same pattern HomeTest
            // uses to backdate a card. Locale.ENGLISH keeps the digits ASCII whatever the device
            // locale.
            card.updateDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            return card
        }

        /**
         * Encrypts and stores the parts given; a null part leaves what is stored for it. Done before
         * it returns, so a wipe that follows can't be overtaken by it.
         */
        fun storeCardComponents(card: APECCard?, photo: String?, signature: String?, application: Application) = runBlocking {
            // The three writes run one after another inside a single runBlocking, in the order
            // card, then photo, then signature.
            card?.let { StoreCardComponents(application, Gson().toJson(it))() }
            photo?.let { StoreImageString(APECConstants.DataStorageKey.CARD_PHOTO, application, it)() }
            signature?.let { StoreImageString(APECConstants.DataStorageKey.CARD_SIGNATURE, application, it)() }
        }

        /**
         * After logout all three values are null, so this call then writes nothing.
         */
        fun sendFullCardToStorage(application: Application) =
            storeCardComponents(cardDetails, cardPhotoAsString, cardSignatureAsString, application)

        suspend fun retrieveImageString(imageTag: APECConstants.DataStorageKey, application: Application) =
            RetrieveImageString(imageTag, application)()

        /**
         * Loads the stored photo and signature as bitmaps; the callback hears when the job ends.
         */
        fun getStoredImages(application: Application, callback: (Boolean) -> Unit) {
            // Each call replaces imageLoadJob, so logout can only cancel the most recent load.
            imageLoadJob = launch {
                // A missing stored string becomes "", so the converter always gets two entries,
                // photo first and signature second.
                val strings = arrayListOf(StoredPhotoString(application)() ?: "", StoredSignatureString(application)() ?: "")
                // Suspends until the converter's handler resumes it; because the wait is
                // cancellable, cancelling imageLoadJob ends it. The Boolean it receives is not
                // used beyond resuming.
                suspendCancellableCoroutine<Boolean> { continuation ->
                    APECImageConverter.convertStringsToBitmaps(strings, StoredImagesHandler { continuation.resume(it) })
                }
            }.also { it.invokeOnCompletion(GetStoredImagesCallback(callback)) }
        }

        fun requestCardData(user: APECUser, staggered: Boolean, application: Application, shouldCacheOnSuccess: Boolean,
                            callback: (APIRequestResult, Boolean) -> Unit,
                            imageLoadCallback: ((APIRequestResult, Boolean) -> Unit)?) {
            // staggered, shouldCacheOnSuccess and the image callback go along with the callback
            // object, which receives the service's answer.
            APIHelper.beginCardDetailsRequest(user,
                RequestCardDataCallback(callback, staggered, shouldCacheOnSuccess, application, imageLoadCallback))
        }

        fun loadImagesFromUrls(photoUrl: String?, signatureUrl: String?, callback: (APIRequestResult?) -> Unit) {
            // Only the photo is requested here; the signature URL is passed on to the photo's
            // callback.
            requestImageData(photoUrl, "card-photo", LoadImagesCardPhotoCallback(callback, signatureUrl))
        }

        fun requestImageData(url: String?, tag: String, callback: (APIRequestResult) -> Unit) {
            // A null URL is answered at once on the calling thread with NotFound for that tag, and
            // no request is made.
            if (url == null) callback(APIRequestResult.NotFound(targetTag = tag))
            else APIHelper.beginImageDataRequest(url, tag, callback)
        }

        fun cancelActiveRequests() {
            // Stops network requests and image conversions alike.
            APIHelper.cancelActiveRequests()
            APECImageConverter.cancelActiveRequests()
        }

        /**
         * Drops the card held in memory and stops loading; what is stored stays.
         */
        fun logout() {
            // The image job is cancelled before the fields are cleared. refreshRequired is set
            // back to true so the next sign-in refreshes again.
            imageLoadJob?.cancel()
            cancelActiveRequests()
            cardDetails = null
            cardPhotoAsBitmap = null
            cardSignatureAsBitmap = null
            cardPhotoAsString = null
            cardSignatureAsString = null
            refreshRequired = true
        }
    }
}
