/*
 * Loads the encrypted string saved under an image's storage key and decrypts it.
 */
package au.gov.brarero.abtc.data

import android.app.Application
import au.gov.brarero.abtc.utilities.APECConstants
import java.security.GeneralSecurityException

class RetrieveImageString(private val imageTag: APECConstants.DataStorageKey, private val application: Application) {
    suspend operator fun invoke() : String? {
        // Returns null when nothing is stored or when decryption throws GeneralSecurityException;
        // other exceptions still propagate.
        return DataManager.getDataStringWithKey(imageTag.tagValue, null, application)?.let {
            try {
                DataManager.decryptDataString(it, application)
            } catch (e: GeneralSecurityException) {
                // Key corrupted, return null
                null
            }
        }
    }
}
