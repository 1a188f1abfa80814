/*
 * Lets non-suspending code get the keyset manager by blocking the calling thread until the
 * IO-dispatched lookup finishes.
 */
package au.gov.brarero.abtc.data

import com.google.crypto.tink.integration.android.AndroidKeysetManager
import kotlinx.coroutines.runBlocking

object KeysetManagerLazy : () -> AndroidKeysetManager {
    override fun invoke(): AndroidKeysetManager = runBlocking  {
        KeysetManagerIo()()
    }
}
