package au.gov.brarero.abtc.data

import java.util.concurrent.CancellationException

/**
 * Reports true only for a real failure; a cancellation counts as no error, so cancelling the job
 * is not shown as a failure.
 */
class GetStoredImagesCallback(private val callback: (Boolean) -> Unit): (Throwable?) -> Unit {
    // Called when get stored images coroutine completes (may have succeeded or may have experienced an error)
    override fun invoke(throwable: Throwable?){
        // True for an error, false for success or cancellation
        callback(throwable != null && throwable !is CancellationException)
    }
}
