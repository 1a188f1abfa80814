package au.gov.brarero.abtc.data

import android.app.Application
import au.gov.brarero.abtc.utilities.APECConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StoreCardComponents(private val application: Application, private val cardAsString: String) {
    suspend operator fun invoke() {
        // Get the encrypted card as a string
        val encryptedCard = withContext(Dispatchers.IO) {
            // Encryption can build the keyset manager, so it runs on the IO dispatcher.
            EncryptedCardString(cardAsString, application)()
        }

        // Put the encrypted card in shared prefs
        DataManager.setDataStringWithKey(APECConstants.DataStorageKey.USER_CARD.tagValue, encryptedCard, application)
    }

}
