/*
 * Fetches the keyset manager from DataManager, throwing UninitializedPropertyAccessException while
 * applicationContext is still unset.
 */
package au.gov.brarero.abtc.data

class KeysetManagerIoBlock {
    suspend operator fun invoke() = DataManager.getKeysetManager(DataManager.applicationContext
        ?: throw UninitializedPropertyAccessException("applicationContext"))
}
