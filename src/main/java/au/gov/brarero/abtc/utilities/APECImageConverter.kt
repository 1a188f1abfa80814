package au.gov.brarero.abtc.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream

class APECImageConverter{
  companion object {
    /**
     * Live tasks are kept here so they can be cancelled together; each one removes itself only
     * when it finishes.
     */
    private var currentStringRequests = ArrayList<BitmapToStringConverter>()
    private var currentBitmapRequests = ArrayList<StringToBitmapConverter>()

    fun convertBitmapsToStrings(imageBitmaps:ArrayList<Bitmap?>, callback:(ArrayList<String?>)->Unit) {
      val converter = BitmapToStringConverter(imageBitmaps,callback)
      currentStringRequests.add(converter)
      converter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun convertStringsToBitmaps(imageStrings:ArrayList<String>, callback:(ArrayList<Bitmap?>)->Unit) {
      val converter = StringToBitmapConverter(imageStrings,callback)
      currentBitmapRequests.add(converter)
      converter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Cancelling does not remove a task from its list.
     */
    fun cancelActiveRequests() {
      Log.d("**","Got cancel request")
      for (converter in currentStringRequests) {
        converter.cancel(true)
      }
      for (converter in currentBitmapRequests) {
        converter.cancel(true)
      }
    }
  }

  private class BitmapToStringConverter(val imageBitmaps:ArrayList<Bitmap?>,val callback: (ArrayList<String?>) -> Unit): AsyncTask<Any,Void,ArrayList<String?>>() {
    override fun doInBackground(vararg params: Any): ArrayList<String?> {
      val stringsToReturn = ArrayList<String?>()

      // A cancelled task skips every remaining item, so the result may be shorter than the input.
      for (imageBitmap in imageBitmaps) {
        if (isCancelled)
          continue
        // indexOf returns the first equal element, so for duplicate bitmaps the insert position
        // comes from the earlier copy.
        stringsToReturn.add(imageBitmaps.indexOf(imageBitmap), if (imageBitmap != null) { convertBitmapToString(imageBitmap) } else { null })
      }

      return stringsToReturn
    }

    override fun onPostExecute(result: ArrayList<String?>) {
      super.onPostExecute(result)
      currentStringRequests.remove(this)
      callback(result)
    }

    private fun convertBitmapToString(imageData:Bitmap):String {
      val byteArrayOutputStream = ByteArrayOutputStream()
      // PNG is lossless, so the quality value of 100 has no effect on the output.
      imageData.compress(Bitmap.CompressFormat.PNG,100,byteArrayOutputStream)
      val imageBytes = byteArrayOutputStream.toByteArray()
      byteArrayOutputStream.reset()
      return Base64.encodeToString(imageBytes, 0)
    }
  }

  private class StringToBitmapConverter(val imageStrings: ArrayList<String>,val callback:(ArrayList<Bitmap?>) -> Unit): AsyncTask<Any,Void,ArrayList<Bitmap?>>() {
    override fun doInBackground(vararg params: Any): ArrayList<Bitmap?> {
      val bitmapsToReturn = ArrayList<Bitmap?>()

      for (imageString in imageStrings) {
        if (isCancelled)
          continue
        // Empty strings map to null. With duplicate strings, indexOf picks the first match's
        // position, not the current one.
        bitmapsToReturn.add(imageStrings.indexOf(imageString), if (imageString != null && imageString.isNotEmpty()) { convertStringToBitmap(imageString)} else { null })
      }

      return bitmapsToReturn
    }

    override fun onPostExecute(result: ArrayList<Bitmap?>) {
      super.onPostExecute(result)
      currentBitmapRequests.remove(this)
      callback(result)
    }

    private fun convertStringToBitmap(imageString: String):Bitmap {
      val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
      // decodeByteArray returns null when the bytes are not an image.
      return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }
  }

}
