/*
 * Reads the PIN stored under the USER_PIN key and decrypts it.
 */
package au.gov.brarero.abtc.data

import android.app.Application
import au.gov.brarero.abtc.utilities.APECConstants
import java.security.GeneralSecurityException

class GetUserPin(private val application: Application) {
    suspend operator fun invoke() : String? {
        // A missing entry skips decryption and a GeneralSecurityException becomes null, so callers
        // cannot tell an absent PIN from one that cannot be decrypted.
        return DataManager.getDataStringWithKey(APECConstants.DataStorageKey.USER_PIN.tagValue, null, application)?.let { encryptedData ->
            try {
                // Sends back the decrypted data
                DataManager.decryptDataString(encryptedData, application)
            // If it is unable to decrypt
            } catch (e: GeneralSecurityException) {
                // Return null
                null
            }
        }
    }
}
