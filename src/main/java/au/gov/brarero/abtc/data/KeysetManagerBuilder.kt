/*
 * Builds a Tink AndroidKeysetManager tied to app-defined storage names.
 */
package au.gov.brarero.abtc.data

import android.app.Application
import au.gov.brarero.abtc.utilities.APECConstants
import com.google.crypto.tink.integration.android.AndroidKeysetManager

/**
 * Suspending lambda which builds a keysetManager configured for use with the app
 */

class KeysetManagerBuilder(private val application : Application) {
    suspend operator fun invoke() : AndroidKeysetManager {
        return AndroidKeysetManager.Builder()
            .withSharedPref(application, APECConstants.DataStorageKey.KEYSET_NAME.tagValue, APECConstants.DataStorageKey.SHARED_PREFERENCES_ID.tagValue)
            .withKeyTemplate(APECConstants.ENCRYPTION_KEY_TEMPLATE)
            .withMasterKeyUri("android-keystore://" + APECConstants.DataStorageKey.MASTER_KEY_URI.tagValue)
            .build()
    }
}
