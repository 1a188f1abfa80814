/*
 * Encrypts a card's string form with DataManager.encryptDataString and returns the encrypted
 * string.
 */
package au.gov.brarero.abtc.data

import android.app.Application

class EncryptedCardString(private val cardAsString: String, private val application: Application) {
    suspend operator fun invoke() : String {
        return DataManager.encryptDataString(cardAsString, application)
    }
}
