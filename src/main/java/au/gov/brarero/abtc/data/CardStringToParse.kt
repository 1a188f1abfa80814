package au.gov.brarero.abtc.data

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decrypts the stored card string on the default dispatcher
class CardStringToParse(private val data: String, private val application: Application) {
    /**
     * Decryption is CPU work, so it runs off the caller's thread on the default dispatcher.
     */
    suspend operator fun invoke(): String = withContext(Dispatchers.Default) {
        CardStringToParseDecrypt(data, application)()
    }
}
