/*
 * Encrypts a PIN string with DataManager.encryptDataString and returns the resulting encrypted
 * string.
 */
package au.gov.brarero.abtc.data

import android.app.Application

class EncryptedPin(private val pin: String, private val application: Application) {
    suspend operator fun invoke() : String {
        return DataManager.encryptDataString(pin, application)
    }
}
