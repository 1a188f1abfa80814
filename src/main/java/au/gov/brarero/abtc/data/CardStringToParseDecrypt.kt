/*
 * Decrypts one stored string by passing it and the application to DataManager.decryptDataString.
 */
package au.gov.brarero.abtc.data

import android.app.Application

class CardStringToParseDecrypt(private val encryptedString: String, private val application: Application) {
    suspend operator fun invoke() : String {
            return DataManager.decryptDataString(encryptedString, application)
    }
}
