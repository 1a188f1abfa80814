package au.gov.brarero.abtc.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import au.gov.brarero.abtc.data.DataManager
import au.gov.brarero.abtc.data.models.APECCard
import au.gov.brarero.abtc.data.models.APECUser
import au.gov.brarero.abtc.enums.APIRequestResult
import au.gov.brarero.abtc.enums.PinValidationResult
import au.gov.brarero.abtc.utilities.APECConstants
import java.util.Locale

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Check if a user PIN is currently stored.
     */
    fun hasExistingPin(): Boolean {
        return DataManager.containsKey(APECConstants.DataStorageKey.USER_PIN.tagValue, getApplication())
    }

    /**
     * Retrieve previous PIN attempt count from local storage.
     */
    private fun getPinAttemptCount(): Int {
        // "0" is the default when no count is stored; a stored value that is not numeric throws
        // NumberFormatException.
        DataManager.getDataStringWithKey(APECConstants.DataStorageKey.PIN_ATTEMPT_COUNT.tagValue, "0", getApplication())?.let {
            return it.toInt()
        } ?: return 0
    }

    private fun setPinAttemptCount(count: Int) {
        DataManager.setDataStringWithKey(APECConstants.DataStorageKey.PIN_ATTEMPT_COUNT.tagValue, count.toString(), getApplication())
    }

    /**
     * Given a chosen user PIN from the PIN input screen, validate it for acceptable-ness.
     * If the PIN is valid, store the PIN. Return validation result.
     */
    fun setNewPin(pinInput1: String, pinInput2: String): PinValidationResult {
        // Storage happens only for VALID; NONMATCHING and INVALID leave the stored PIN unchanged.
        return validatePinValue(pinInput1, pinInput2).also {
            when (it) {
                PinValidationResult.VALID -> sendPinToStorage(pinInput1)
                else -> { }
            }
        }
    }

    /**
     * A valid PIN is a 4-digit number that matches the "repeat PIN" input.
     */
    private fun validatePinValue(newPin: String, confirmedPin: String): PinValidationResult {
        // The match check comes first, so two different bad inputs report NONMATCHING, not
        // INVALID.
        if (newPin != confirmedPin) return PinValidationResult.NONMATCHING

        // Four digits pass, e.g. "0042" is valid; a sign such as "-123" is not.
        return when (newPin.all { it in '0'..'9' } && newPin.length == 4) {
            true -> PinValidationResult.VALID
            false -> PinValidationResult.INVALID
        }
    }

    /**
     * Send given PIN to local storage.
     */
    private fun sendPinToStorage(newPin: String) {
        DataManager.setUserPin(newPin, getApplication())
    }

    /**
     * Check if a given PIN is equal to the stored PIN.
     * If yes, reset PIN attempt counter to 0.
     * If no, increment attempt counter.
     */
    @Throws(InterruptedException::class)
    fun verifyPin(enteredPin: String): Boolean {
        // With no stored PIN the result is false and the attempt counter is left untouched.
        return DataManager.getUserPin(getApplication())?.let {
            when (enteredPin == it) {
                true -> {
                    setPinAttemptCount(0)
                    true
                }
                false -> {
                    // Each wrong entry adds one; the count keeps rising past the limit.
                    setPinAttemptCount(getPinAttemptCount() + 1)
                    false
                }
            }
        } ?: false
    }

    /**
     * Check if user has tried to log in too many times with incorrect credentials.
     */
    fun hasExceededLoginAttemptLimit(): Boolean {
        // Exact equality: a count above 3 does not report the limit as exceeded.
        return getPinAttemptCount() == APECConstants.MAX_LOGIN_TRIES
    }

    /**
     * Calculate how many remaining attempts the user has to provide valid credentials,
     * given how many incorrect attempts they've already made.
     */
    fun getAttemptsRemaining(): Int {
        // With a count of 1 this gives 2; above 3 the result goes negative.
        return APECConstants.MAX_LOGIN_TRIES - getPinAttemptCount()
    }

    /**
     * Given a set of user credentials, construct an APEC User object and send a request to attempt
     * to retrieve relevant APEC Card data in the service layer.
     */
    fun verifyUserDetails(email: String, passportNumber: String, dateOfBirth: String, applicationId: String, callback: (requestResult: APIRequestResult) -> Unit) {
        // Inputs are trimmed and normalised to the same casing used when refreshing from stored
        // card data.
        val user = APECUser(email.trim().toLowerCase(Locale.ENGLISH),
                passportNumber.trim().toUpperCase(Locale.ENGLISH),
                dateOfBirth.trim(),
                applicationId.trim().toUpperCase(Locale.ENGLISH))
        // No image callback is given, so only the card details are requested here.
        DataManager.requestCardData(user, false, getApplication(), false, { requestResult, _ ->
            callback(requestResult)
        }, null)
    }

    /**
     * Retrieve the status of the currently-loaded card details.
     */
    fun retrieveCardStatus(): String {
        val cardDetails: APECCard? = DataManager.getCardDetails()

        return cardDetails?.cardStatus ?: ""
    }

    fun onLoginWithPin() {
    }

    fun onLoginFromNewRegistration() {
        // A card just fetched during registration needs no immediate refresh.
        DataManager.refreshRequired = false
        sendRetrievedCardToStorage()
    }

    fun cancelDataLoading() {
        DataManager.cancelActiveRequests()
    }

    /**
     * Push retrieved card data to local cache.
     */
    private fun sendRetrievedCardToStorage() {
        DataManager.sendFullCardToStorage(getApplication())
    }

    /**
     * Clear card details and PIN from local cache.
     */
    fun clearCachedData() {
        DataManager.logout()
        DataManager.clearUserData(getApplication())
        // Resets the counter so the next login starts with three attempts.
        setPinAttemptCount(0)
    }
}
