/*
 * Builds a date picker dialog that, on API 24 only, swaps the DatePicker's internal delegate for
 * the spinner delegate through reflection, then reorders the year, month and day NumberPickers
 * inside the framework "pickers" layout. The init block runs fixSpinner before formatDate, so the
 * reordering sees the spinner views. findField supplies the reflective field lookups, and
 * setImeOptions sets each spinner's keyboard action from its position in the new order.
 */
package au.gov.brarero.abtc.views

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import java.lang.reflect.Field

/**
 * Date picker dialog that forces the spinner delegate on Android OS version 24
 * and orders the year, month and day spinners according to the given date format.
 */

class DatePickerFixedSpinner(context: Context, themeResId: Int, listener: DatePickerDialog.OnDateSetListener?, year: Int, monthOfYear: Int, dayOfMonth: Int, dateFormat: String = "dmy") : DatePickerDialog(context, themeResId, listener, year, monthOfYear, dayOfMonth) {

    /**
     * Number of characters read from the order string and of spinners placed; the last index gets
     * the Done action.
     */
    private val spinnerCount = 3

    init {
        // Only API 24 exactly gets the delegate swap; other versions keep the delegate the theme
        // chooses.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            fixSpinner(context, year, monthOfYear, dayOfMonth)
        }
        // Runs after any swap so it finds the spinner views built by the replacement delegate.
        formatDate(dateFormat)
    }

    // Replaces the date picker's delegate with a spinner delegate if another delegate is in use
    private fun fixSpinner(context: Context, year: Int, month: Int, dayOfMonth: Int) {
        try {
            val delegateClassName = "android.widget.DatePicker\$DatePickerDelegate"
            val datePickerField = findField(DatePickerDialog::class.java, DatePicker::class.java, "mDatePicker")
            val datePicker = datePickerField?.get(this) as DatePicker

            val delegateField = findField(DatePicker::class.java, Class.forName(delegateClassName), "mDelegate")
            val oldDelegate = delegateField?.get(datePicker)
            val spinnerDelegate = Class.forName("android.widget.DatePickerSpinnerDelegate")
            // The rebuild is skipped when the current delegate is already the spinner class.
            if (oldDelegate!!.javaClass != spinnerDelegate) {
                if (delegateField != null) {
                    delegateField.set(datePicker, null)
                } // throw it away
                datePicker.removeAllViews() // remove the existing views

                // Instantiate replacement!
                val delegateConstructor = spinnerDelegate.getDeclaredConstructor(DatePicker::class.java, Context::class.java,  AttributeSet::class.java,  Int::class.java, Int::class.java)
                delegateConstructor.isAccessible = true
                // Arguments are the picker as owner, the context, no attribute set, the default
                // datePickerStyle attribute and style resource 0.
                val newDelegate = delegateConstructor.newInstance(datePicker, context, null, android.R.attr.datePickerStyle, 0)
                delegateField!!.set(datePicker, newDelegate)

                // Re-initialize with existing values.
                datePicker.updateDate(year, month, dayOfMonth)
                // The date is reapplied through updateDate just above, and the calendar view is
                // hidden.
                datePicker.calendarViewShown = false
            }
        } catch (e: Exception) {
            // Any reflection failure, such as a missing class or field, surfaces as an unchecked
            // exception from the constructor, so the dialog is not created.
            throw RuntimeException(e)
        }
    }

    // Finds a field by name, falling back to the first declared field of the given type
    private fun findField(objectClass: Class<*>, fieldClass: Class<*>, expectedName: String): Field? {
        try {
            // The exact field name is tried first.
            val f = objectClass.getDeclaredField(expectedName)
            f.isAccessible = true
            return f
        } catch (ex: NoSuchFieldException) {
            /* ignore */
        }

        // search for it if it wasn't found under the expected ivar name
        for (searchField in objectClass.declaredFields) {
            // Fallback takes the first declared field whose type equals fieldClass exactly;
            // subclass types don't match, and null is returned when none is found.
            if (searchField.type == fieldClass) {
                searchField.isAccessible = true
                return searchField
            }
        }
        return null
    }

    // Formats the date according to given date order if there are 3 components provided

    private fun formatDate(ymdOrder: String) {
        val res = Resources.getSystem()
        val yearSpinnerId = res.getIdentifier("year", "id", "android")
        val monthSpinnerId = res.getIdentifier("month", "id", "android")
        val daySpinnerId = res.getIdentifier("day", "id", "android")
        // "pickers" is the LinearLayout holding the three spinners.
        val picker = res.getIdentifier("pickers", "id", "android")

        val yearSpinner = this.datePicker.findViewById<NumberPicker>(yearSpinnerId)
        val monthSpinner = this.datePicker.findViewById<NumberPicker>(monthSpinnerId)
        val daySpinner = this.datePicker.findViewById<NumberPicker>(daySpinnerId)

        val parent = this.datePicker.findViewById<LinearLayout>(picker)
        // The spinner references were fetched before this, so they can be re-added in the
        // requested order.
        parent.removeAllViews()

        for (i in 0 until spinnerCount) {
            // Only the first three characters are read: "ymd" places year, month, day in that
            // order; a shorter string throws an index exception, and a repeated letter re-adds a
            // view that already has a parent, which addView rejects.
            when (ymdOrder[i]) {
                'y' -> {
                    parent.addView(yearSpinner)
                    setImeOptions(yearSpinner, i)
                }
                'm' -> {
                    parent.addView(monthSpinner)
                    setImeOptions(monthSpinner, i)
                }
                'd' -> {
                    parent.addView(daySpinner)
                    setImeOptions(daySpinner, i)
                }
                else -> {
                    // Uppercase letters also end up here.
                    throw IllegalArgumentException("Invalid char[] ymdOrder")
                }
            }
        }
    }

    private fun setImeOptions(spinner: NumberPicker, spinnerIndex: Int) {
        // With spinnerCount 3, indexes 0 and 1 get Next and index 2 gets Done.
        val imeOptions = if (spinnerIndex < spinnerCount - 1) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        val spinnerInputId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android")
        // numberpicker_input is the framework id of the NumberPicker's editable text field.
        val spinnerInput = spinner.findViewById<TextView>(spinnerInputId)
        spinnerInput.imeOptions = imeOptions
    }
}
