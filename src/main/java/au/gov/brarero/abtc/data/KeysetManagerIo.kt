/*
 * Runs the DataManager keyset manager lookup on the IO dispatcher and returns its result.
 */
package au.gov.brarero.abtc.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KeysetManagerIo {
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        KeysetManagerIoBlock()()
    }
}
