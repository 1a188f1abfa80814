/*
 * Encrypts an image string and saves it in storage under the given image key.
 */
package au.gov.brarero.abtc.data

import android.app.Application
import au.gov.brarero.abtc.utilities.APECConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StoreImageString(private val imageTag: APECConstants.DataStorageKey, private val application: Application, private val imageString: String) {
    suspend operator fun invoke() {
        // Encryption runs on the IO dispatcher, and the write back happens in the caller's
        // context.
        val encryptedImage = withContext(Dispatchers.IO) {
            EncryptedImageString(imageString, application)()
        }
        DataManager.setDataStringWithKey(imageTag.tagValue, encryptedImage, application)
    }
}
