package au.gov.brarero.abtc.data

import android.graphics.Bitmap
import au.gov.brarero.abtc.enums.APIRequestResult

class LoadImagesCardPhotoCallback(private val callback: (APIRequestResult?) -> Unit, private val cardSignatureUrl : String?): (APIRequestResult) -> Unit {
    override fun invoke(cardPhotoResponse: APIRequestResult){
        // Both a success and any other non-error result go on to the signature request; only an
        // Error stops the chain.
        when(cardPhotoResponse) {
            is APIRequestResult.Error -> {
                // If there was an error in donwloading card photo, return error
                // Ends attempt here
                callback(cardPhotoResponse)
            }
            else -> {
                // If card photo was returned correctly
                if (cardPhotoResponse is APIRequestResult.Success) {
                    // Set the cardPhotoAsBitmap value of DataManager
                    DataManager.cardPhotoAsBitmap = cardPhotoResponse.data as Bitmap
                }
                // Call requestImageData again with the card signature URL
                DataManager.requestImageData(cardSignatureUrl, "card-signature", LoadImagesCardSignatureCallback(callback))
            }
        }
    }
}
