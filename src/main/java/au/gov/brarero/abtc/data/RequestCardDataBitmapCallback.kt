package au.gov.brarero.abtc.data

import android.app.Application
import android.graphics.Bitmap
import au.gov.brarero.abtc.enums.APIRequestResult
import au.gov.brarero.abtc.utilities.APECImageConverter

class RequestCardDataBitmapCallback(
    private val staggered: Boolean,
    private val imageLoadCallback: ((APIRequestResult, Boolean) -> Unit)?,
    private val callback: (APIRequestResult, Boolean) -> Unit,
    private val shouldCacheOnSuccess : Boolean,
    private val application: Application,
    private val cardDetailsResponse: APIRequestResult
) : (APIRequestResult?) -> Unit {
    // Called when image load job completes (may have succeeded or may have failed)
    override fun invoke(result: APIRequestResult?) {
        // If there was an error
        if (result != null) {
            // Return error
            if (staggered) {
                imageLoadCallback?.invoke(result, true)
            } else {
                callback(result, true)
            }
        }
        // If there was no error, continue on to compute bitmap images
        else {
            // Put the bitmap images together in an ArrayList
            val bitmapImages : ArrayList<Bitmap?> = arrayListOf()
            // Order matters: the photo must be first and the signature second, because
            // RequestCardDataImageCallback reads them by index.
            bitmapImages.add(DataManager.cardPhotoAsBitmap)
            bitmapImages.add(DataManager.cardSignatureAsBitmap)

            // Converts bitmap images to string images
            APECImageConverter.convertBitmapsToStrings(bitmapImages, RequestCardDataImageCallback(shouldCacheOnSuccess, application, staggered, imageLoadCallback, cardDetailsResponse, callback))
        }
    }
}
