package au.gov.brarero.abtc.data

import android.app.Application
import android.util.Base64
import com.google.crypto.tink.Aead

/**
 * Reverses EncryptDataString: expects Base64 of a Tink AEAD ciphertext made with no associated
 * data, so the null passed to decrypt must match the null used when encrypting.
 */
class DecryptDataString(private val application: Application, private val encryptedData: String){

    suspend operator fun invoke() : String {
        // Check data manager initialized with application (and therefore keyset manager)
        if (DataManager.applicationContext == null) {
            // Must be set before keysetManager is first read, because its lazy initializer reads
            // applicationContext and throws if it is still null.
            DataManager.applicationContext = application
        }

        // Decode the Base64 string into a byte array
        val byteData = Base64.decode(encryptedData, Base64.DEFAULT)

        // Get the primitive
        val primitive = DataManager.keysetManager.value.keysetHandle.getPrimitive(Aead::class.java)

        // Decrypt the byte array
        val decryptedStringByteArray = primitive.decrypt(byteData, null)

        // Convert the decrypted bytes back into a String
        return String(decryptedStringByteArray, Charsets.UTF_8)
    }

}
