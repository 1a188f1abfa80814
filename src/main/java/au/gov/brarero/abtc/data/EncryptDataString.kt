package au.gov.brarero.abtc.data

import android.app.Application
import android.util.Base64
import com.google.crypto.tink.Aead

/**
 * Tink Authenticated encrypted data string with a given cryptographic primitive.
 */

class EncryptDataString(private val application: Application, private val decryptedData: String){

    /**
     * Output is Base64 so the ciphertext can be kept as a string; DecryptDataString undoes it with
     * the same null associated data.
     */
    suspend operator fun invoke() : String {
        // Check data manager initialized with application (and therefore keyset manager)
        if (DataManager.applicationContext == null) {
            // Set before touching keysetManager, whose lazy initializer throws when
            // applicationContext is null.
            DataManager.applicationContext = application
        }

        // Get the instance of the Aead primitive that we want to use.
        val aead = DataManager.keysetManager.value.keysetHandle.getPrimitive(Aead::class.java)

        // Encode the string to a byte array
        val byteData = decryptedData.encodeToByteArray()

        // Encrypt the string, return byte array
        val encryptedStringByteArray = aead.encrypt(byteData, null)

        // Encode the encrypted bytes as a Base64 string
        return Base64.encodeToString(encryptedStringByteArray, Base64.DEFAULT)
    }

}
