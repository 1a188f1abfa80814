package au.gov.brarero.abtc.additions.extensions

import android.app.Activity
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

/**
 * An extension function on [Fragment] that will hide the keyboard if present
 */
fun Fragment.dismissKeyboard() {
    // A Fragment not attached to an Activity yields null here, and the call then does nothing.
    val activity = context as? Activity
    activity?.let {
        val imm = it.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Use the window token of the currently focused view, if any.
        imm.hideSoftInputFromWindow(it.currentFocus?.windowToken, 0)
    }
}
