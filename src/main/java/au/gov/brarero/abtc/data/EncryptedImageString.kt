/*
 * Encrypts an image string by passing it to DataManager.encryptDataString with the application
 * context.
 */
package au.gov.brarero.abtc.data

import android.app.Application

class EncryptedImageString(private var imageString: String, private val application: Application) {
    suspend operator fun invoke() : String {
        return DataManager.encryptDataString(imageString, application)
    }
}
