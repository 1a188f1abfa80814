package au.gov.brarero.abtc.data

import android.graphics.Bitmap

/**
 * Relies on index order: element 0 is the photo and element 1 the signature; a list shorter than
 * two throws.
 */
class StoredImagesHandler(private val callback: (Boolean) -> Unit): (ArrayList<Bitmap?>) -> Unit {
    // Called when conversion from string images to bitmap images completes
    override fun invoke(bitmaps: ArrayList<Bitmap?>) {
        // Assign the bitmap image (first computed image)
        DataManager.cardPhotoAsBitmap = bitmaps[0]
        // Assign the bitmap image (second computed image)
        DataManager.cardSignatureAsBitmap = bitmaps[1]
        // Reports true only after both bitmaps are assigned.
        callback(true)
    }
}
