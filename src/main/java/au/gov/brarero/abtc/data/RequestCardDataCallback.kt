package au.gov.brarero.abtc.data

import android.app.Application
import android.util.Log
import au.gov.brarero.abtc.data.models.APECCard
import au.gov.brarero.abtc.enums.APIRequestResult
import com.google.gson.JsonSyntaxException

class RequestCardDataCallback(
    private val callback: (APIRequestResult, Boolean) -> Unit,
    private val staggered: Boolean,
    private val shouldCacheOnSuccess: Boolean,
    private val application: Application,
    private val imageLoadCallback: ((APIRequestResult, Boolean) -> Unit)?
): (APIRequestResult) -> Unit {
    // Called when the card details request completes
    override fun invoke(cardDetailsResponse: APIRequestResult){
        // Check success
        if (cardDetailsResponse is APIRequestResult.Success) {
            // Only a Success goes on to parse and load images; any other result goes straight back
            // to the caller.
            Log.d("**", "success")
            // First off, try to read it into a card object
            val card : APECCard = try {
                // Only a JSON syntax error is caught; other parse exceptions reach the caller.
                DataManager.parseCardDetails(cardDetailsResponse.data as String)
            }
            // If it is not a card object
            catch (exception: JsonSyntaxException) {
                // If the data returned but it cannot be parsed, post an error
                callback(APIRequestResult.Error("Received unparseable data from server"), true)
                // Stops here so no card details are stored and no image load starts.
                return
            }
            // Assign the environment field to card environment
            card.environment = DataManager.environment?.name

            // Store the card details
            if (staggered) {
                // Staggered mode reports the card details before the images load; false means more
                // results are coming.
                DataManager.setCardDetails(card)
                if (shouldCacheOnSuccess) {
                    Log.d("**", "Sending card details to storage")
                    DataManager.storeCardComponents(card, null, null, application)
                }
                callback(cardDetailsResponse, false)
            } else {
                // Non-staggered mode reports nothing yet; the single report comes after the images
                // load.
                DataManager.setCardDetails(card)
                if (shouldCacheOnSuccess) DataManager.storeCardComponents(card, null, null, application)
            }

            // Download image data
            if (card.cardPhotoURL != null && card.cardSignatureURL != null) {
                // Images load only when both URLs are present.
                DataManager.loadImagesFromUrls(card.cardPhotoURL, card.cardSignatureURL, RequestCardDataBitmapCallback(staggered, imageLoadCallback, callback, shouldCacheOnSuccess, application, cardDetailsResponse))
            } else {
                // If either url is null, report back without loading images
                if (staggered) imageLoadCallback?.invoke(cardDetailsResponse, true) else callback(cardDetailsResponse, true)
            }
        } else {
            // Return the request result
            callback(cardDetailsResponse, true)
        }
    }
}
