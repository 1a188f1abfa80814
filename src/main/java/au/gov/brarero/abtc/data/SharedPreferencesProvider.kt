/*
 * Opens the app's preferences file as EncryptedSharedPreferences, encrypting key names with
 * AES256-SIV and values with AES256-GCM.
 */
package au.gov.brarero.abtc.data

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import au.gov.brarero.abtc.utilities.APECConstants

object SharedPreferencesProvider : () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        // Gets the AES256-GCM master key alias from the Android Keystore, or creates it if it does
        // not exist.
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // DataManager.applicationContext must be set first; otherwise an
        // UninitializedPropertyAccessException is thrown.
        return EncryptedSharedPreferences.create(
            APECConstants.DataStorageKey.SHARED_PREFERENCES_ID.tagValue,
            masterKey,
            DataManager.applicationContext ?: throw UninitializedPropertyAccessException("applicationContext"),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
