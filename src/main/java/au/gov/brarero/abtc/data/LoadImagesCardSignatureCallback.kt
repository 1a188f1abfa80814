package au.gov.brarero.abtc.data

import android.graphics.Bitmap
import au.gov.brarero.abtc.enums.APIRequestResult

class LoadImagesCardSignatureCallback(private val callback: (APIRequestResult?) -> Unit): (APIRequestResult) -> Unit {
    // Called when card signature completes its call to requestImageData
    override fun invoke(cardSignatureResponse: APIRequestResult){
        // null reports success to the caller; a non-null value is the error to show.
        when(cardSignatureResponse){
            is APIRequestResult.Error -> {
                // If there is an error in downloading card signature, return error
                // Ends attempt here
                callback(cardSignatureResponse)
            }

            else -> {
                // If card signature was found correctly
                if (cardSignatureResponse is APIRequestResult.Success) {
                    // Set the cardSignatureAsBitmap value of DataManager
                    DataManager.cardSignatureAsBitmap = cardSignatureResponse.data as Bitmap
                }
                // No error, return null
                callback(null)
            }
        }
    }
}
