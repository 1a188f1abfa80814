package au.gov.brarero.abtc.data

import kotlinx.coroutines.cancelAndJoin

class ImageLoadJobCanceller {
    /**
     * cancelAndJoin returns only once the job has finished, so nothing from it runs after this.
     */
    suspend operator fun invoke() {
        // Cancel the image load job, if any, and wait for it to finish
        DataManager.imageLoadJob?.cancelAndJoin()
    }
}
