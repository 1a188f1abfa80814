package au.gov.brarero.abtc.data

import android.app.Application
import au.gov.brarero.abtc.utilities.APECConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SetUserPin(private val application: Application, private val pin: String) {
    suspend operator fun invoke() {
        // Get the encrypted PIN as a string
        val encryptedPin = withContext(Dispatchers.IO) {
            // Encryption can build the keyset manager, so it runs on the IO dispatcher.
            EncryptedPin(pin, application)()
        }

        // Put the encrypted PIN in shared prefs
        DataManager.setDataStringWithKey(APECConstants.DataStorageKey.USER_PIN.tagValue, encryptedPin, application)
    }
}
