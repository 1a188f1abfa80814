package au.gov.brarero.abtc.viewmodels

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import au.gov.brarero.abtc.data.APECStaticData
import au.gov.brarero.abtc.data.DataManager
import au.gov.brarero.abtc.data.models.APECCard
import au.gov.brarero.abtc.data.models.APECUser
import au.gov.brarero.abtc.enums.APIRequestResult
import au.gov.brarero.abtc.utilities.APECConstants
import java.util.Locale

/**
 * Holds one card's details, photo and signature for the card screens; a refresh started here runs
 * one at a time, guarded by refreshInProgress.
 */
class CardDetailsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Filled from the local cache when the view model is built, so it is null until a card has
     * been stored.
     */
    var cardDetails: APECCard? = populateCardDetails()

    var cardPhoto: Bitmap? = null
    var cardSignature: Bitmap? = null

    var logoutRequired = false

    private var refreshInProgress = false

    /**
     * Retrieve card data stored in local DataManager cache.
     */
    private fun populateCardDetails(): APECCard? {
        Log.d("**", "Populating card details")
        // The elvis branch only logs; the result is null either way when the cache holds no card.
        return DataManager.getCardData(getApplication())
                ?.also { Log.d("**", "Found card details") }
                ?: null.also { Log.d("**", "No card details found") }
    }

    /**
     * Retrieve images stored in local DataManager cache.
     */
    fun getStoredCardImages(callback: (Boolean) -> Unit) {
        // The callback always reports true; the bitmaps may still be null if no images were
        // stored.
        DataManager.getStoredImages(getApplication()) {
            cardPhoto = DataManager.getCardPhotoAsBitmap()
            cardSignature = DataManager.getCardSignatureAsBitmap()

            callback(true)
        }
    }

    /**
     * Fetch new card details associated with user credentials stored in local card details.
     * Will only go ahead if a request is not already in progress.
     */
    fun requestCardUpdate(detailsCallback: (APIRequestResult, Boolean) -> Unit,
                          imageCallback: (APIRequestResult, Boolean) -> Unit) {
        // A second call while a refresh is running is dropped silently, and neither callback fires
        // for it.
        if (!refreshInProgress) {
            refreshInProgress = true

            Log.d("**", "New card details request starting")
            val user = createUserFromCard(cardDetails)

            if (user != null) {
                // The flag is cleared only in the image callback, so the details callback alone
                // does not end the refresh.
                DataManager.requestCardData(user, true, getApplication(), true, { result, isCached ->
                    if (result is APIRequestResult.Success) {
                        refreshDataFromDataManager()
                    }
                    detailsCallback(result, isCached)
                }, { result, isCached ->
                    refreshInProgress = false
                    // Cleared after both stages finish, whatever the result, so a failed refresh
                    // is not retried automatically.
                    DataManager.refreshRequired = false
                    if (result is APIRequestResult.Success) {
                        refreshDataFromDataManager()
                    }
                    imageCallback(result, isCached)
                })
            } else {
                // Reset here because no request was sent and no callback will clear it.
                refreshInProgress = false
                // Reported as cached since nothing came from the network.
                detailsCallback(APIRequestResult.NotFound("Found no stored data"), true)
            }
        }
    }

    /**
     * Create new APEC User object from currently-stored APEC card validation credentials.
     */
    private fun createUserFromCard(cardDetails: APECCard?): APECUser? {
        // Any missing credential field yields null, which callers treat as no stored data.
        cardDetails ?: return null

        val email = cardDetails.emailAddress ?: return null
        val passportNumber = cardDetails.passportNumber ?: return null
        val dob = cardDetails.dateOfBirth ?: return null
        val applicationId = cardDetails.applicationID ?: return null

        // Casing matches verifyUserDetails in LoginViewModel: email lower case, passport and
        // application ID upper case. Locale.ENGLISH keeps results stable under locales such as
        // Turkish.
        return APECUser(email.toLowerCase(Locale.ENGLISH), passportNumber.toUpperCase(Locale.ENGLISH), dob,
            applicationId.toUpperCase(Locale.ENGLISH))
    }

    /**
     * Update card details and card images stored locally in this viewmodel.
     */
    private fun refreshDataFromDataManager() {
        cardDetails = DataManager.getCardDetails()
        cardPhoto = DataManager.getCardPhotoAsBitmap()
        cardSignature = DataManager.getCardSignatureAsBitmap()
    }

    /**
     * Extract and filter out readable list of economies listed in the cleared-economies struct within
     * the card object.
     */
    fun parseEconomiesList(): ArrayList<String>? {
        return cardDetails?.clearedEconomies?.let { economies ->
            val list = ArrayList<String>()
            economies.map {
                list.add(it.economy)
            }
            // Entries equal to "RUS" are always removed from the list shown.
            list.removeAll { it == "RUS" }
            list
        }
    }

    /**
     * Extract notification string for currently loaded card details.
     */
    fun retrieveNotificationForStatus(): String {
        // The status is lower-cased to form the lookup key; an absent card or status gives an
        // empty string.
        return cardDetails?.cardStatus?.let { status ->
            APECStaticData.dummyNotificationData.getString(status.toLowerCase(Locale.ENGLISH))
        } ?: ""
    }

    fun refreshRequired(): Boolean {
        return DataManager.refreshRequired
    }

    /**
     * Cancel all data requests being performed within this viewmodel.
     */
    fun cancelDataLoading() {
        refreshInProgress = false
        DataManager.cancelActiveRequests()
    }

    /**
     * Clear user session data inside DataManager service.
     */
    fun logout() {
        Log.d("**", "Triggering LOGOUT")
        DataManager.logout()
        cardDetails = null
        cardPhoto = null
        cardSignature = null
        // Cleared last so a refresh can start again after logout.
        refreshInProgress = false
    }

    /**
     * Clear application's data cache.
     */
    fun clearCachedData() {
        // Logout first so in-memory card data is dropped along with stored data.
        logout()
        DataManager.clearUserData(getApplication())
        // Stored as a string because the attempt counter is read back as text and parsed.
        DataManager.setDataStringWithKey(APECConstants.DataStorageKey.PIN_ATTEMPT_COUNT.tagValue, "0", getApplication())
    }
}
