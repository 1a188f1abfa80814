package au.gov.brarero.abtc.data

import android.app.Application
import au.gov.brarero.abtc.enums.APIRequestResult
import kotlinx.coroutines.launch

class RequestCardDataImageCallback(
    private val shouldCacheOnSuccess : Boolean,
    private val application: Application,
    private val staggered: Boolean,
    private val imageLoadCallback: ((APIRequestResult, Boolean) -> Unit)?,
    private val cardDetailsResponse: APIRequestResult,
    private val callback : (APIRequestResult, Boolean) -> Unit): (ArrayList<String?>) -> Unit {
    // Called when conversion from bitmap images to string images completes
    override fun invoke(strings: ArrayList<String?>){
        // Assign the string image (first computed image)
        DataManager.cardPhotoAsString = strings[0]
        // Assign the string image (second computed image)
        DataManager.cardSignatureAsString = strings[1]
        // Launch image load job canceller (runs on DataManager CoroutineScope)
        DataManager.launch {
            // Runs asynchronously; the callbacks below do not wait for the cancel to finish.
            ImageLoadJobCanceller()()
        }

        // Cache the image strings if requested
        if (shouldCacheOnSuccess) {
            // Null card stores only the image strings and leaves the card details as they are.
            DataManager.storeCardComponents(null, DataManager.cardPhotoAsString, DataManager.cardSignatureAsString, application)
        }

        // If images loaded, all parts of card downloaded, return results with success
        if (staggered) {
            // In staggered mode the final report goes to imageLoadCallback, since callback already
            // got the card details; true marks the load as complete.
            imageLoadCallback?.invoke(cardDetailsResponse, true)
        } else {
            callback(cardDetailsResponse, true)
        }
    }
}
