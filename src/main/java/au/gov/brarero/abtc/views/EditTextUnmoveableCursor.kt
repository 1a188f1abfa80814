package au.gov.brarero.abtc.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The PIN input field: its cursor stays at the end of what was typed, so digits are only added or
 * removed at the end.
 */
class EditTextUnmoveableCursor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        val end = text?.length ?: 0
        if (selStart != end || selEnd != end) setSelection(end) else super.onSelectionChanged(selStart, selEnd)
    }
}
