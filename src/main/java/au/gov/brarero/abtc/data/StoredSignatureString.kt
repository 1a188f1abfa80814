/*
 * Fetches the stored card signature string through DataManager.retrieveImageString with the
 * CARD_SIGNATURE key; null means no string was returned.
 */
package au.gov.brarero.abtc.data

import android.app.Application
import au.gov.brarero.abtc.utilities.APECConstants

class StoredSignatureString(private val application: Application) {
    suspend operator fun invoke(): String? {
        return DataManager.retrieveImageString(APECConstants.DataStorageKey.CARD_SIGNATURE, application)
    }
}
