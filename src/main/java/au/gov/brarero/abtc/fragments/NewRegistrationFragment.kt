package au.gov.brarero.abtc.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.Fragment
import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.activities.HelpPageActivity
import au.gov.brarero.abtc.additions.extensions.dismissKeyboard
import au.gov.brarero.abtc.utilities.APECConstants
import au.gov.brarero.abtc.views.DatePickerFixedSpinner
import com.google.android.material.textfield.TextInputLayout
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class NewRegistrationFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null

    private lateinit var inputEmail: TextInputLayout
    private lateinit var inputPassportNumber: TextInputLayout
    private lateinit var inputDateOfBirth: TextInputLayout
    private lateinit var inputApplicationId: TextInputLayout

    companion object {
        fun newInstance(): NewRegistrationFragment {
            return NewRegistrationFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_registration, container, false).apply {

            this@NewRegistrationFragment.inputEmail = findViewById(R.id.inputEmailContainer)
            this@NewRegistrationFragment.inputPassportNumber = findViewById(R.id.inputPassportNumberContainer)
            this@NewRegistrationFragment.inputDateOfBirth = findViewById(R.id.inputDateOfBirthContainer)
            this@NewRegistrationFragment.inputApplicationId = findViewById(R.id.inputApplicationIdContainer)


            // ------ Set up Conditions of use link text (below text fields) -------
            //
            val conditionsOfUseString = resources.getString(R.string.conditions_of_use)
            val byLoggingInString = resources.getString(R.string.by_logging_in)

            val byLoggingInLength = byLoggingInString.length
            // The +1 accounts for the single space inserted between the lead-in text and the
            // conditions text in combinedString.
            val conditionsOfUseEndPosition = conditionsOfUseString.length + byLoggingInLength + 1
            val combinedString = "$byLoggingInString $conditionsOfUseString ${resources.getString(R.string.for_the_apec_app)}"
            val combinedStringSpan = SpannableString(combinedString)
            var clickableCOUText = object : ClickableSpan() {
                override fun onClick(view: View) {
                    val intent = Intent(activity, HelpPageActivity::class.java)
                    intent.putExtra("isStandaloneMode", true)
                    intent.putExtra("tagFragmentToDisplay", APECConstants.HelpPageTypeTag.CONDITIONS.tagValue)
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            // The span covers the conditions text plus the space after it: start is the length of
            // the lead-in (its separating space), end adds the conditions length and one. With a
            // 13-char lead-in and 17-char conditions text, the span runs from 13 to 31.
            combinedStringSpan.setSpan(clickableCOUText, byLoggingInLength, conditionsOfUseEndPosition, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE)

            // tapping the conditions text toggles the checkbox
            //
            val checkboxConditionsOfUse = findViewById<CheckBox>(R.id.checkboxConditionsOfUse)
            val textConditionsOfUse = findViewById<TextView>(R.id.textConditionsOfUse)
            textConditionsOfUse.text = combinedStringSpan
            // LinkMovementMethod is required for the ClickableSpan to receive taps; without it the
            // span renders but does nothing.
            textConditionsOfUse.movementMethod = LinkMovementMethod.getInstance()
            // This click listener fires for taps outside the clickable span, so tapping the plain
            // text toggles the checkbox while tapping the link opens the help page.
            textConditionsOfUse.setOnClickListener {
                // manually overwrite the text view click event to toggle the checkbox state
                //
                checkboxConditionsOfUse.toggle()
            }
            // Only the checked transition clears the error state; unchecking leaves the tint as
            // is, and the error reappears only on the next validation.
            checkboxConditionsOfUse.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Get rid of warning if already displayed
                    findViewById<TextView>(R.id.textCheckboxError)?.visibility = View.GONE
                    findViewById<CheckBox>(R.id.checkboxConditionsOfUse)?.let {
                        this@NewRegistrationFragment.context?.let {context ->
                            CompoundButtonCompat.setButtonTintList(it, ContextCompat.getColorStateList(context, R.color.color_states_checkbox))
                        }
                    }
                }
            }

            //
            // ------ Set up help / contact support link text (bottom of page) -------
            findViewById<TextView>(R.id.textSupportLink).movementMethod = LinkMovementMethod.getInstance()

            //
            // ------ Set up CANT the find your application id text link (at bottom of page) -------
            val cantFindIdText = resources.getString(R.string.view_faq)
            val cantFindIdTextSpanned = SpannableString(cantFindIdText)
            val clickableCantFindID = object : ClickableSpan() {
                override fun onClick(view: View) {
                    val intent = Intent(activity, HelpPageActivity::class.java)
                    intent.putExtra("isStandaloneMode", true)
                    intent.putExtra("tagFragmentToDisplay", APECConstants.HelpPageTypeTag.FAQS.tagValue)
                    intent.putExtra("faqKeyToExpand", APECConstants.FAQItemKeys.FINDAPPLICATIONID.tagValue)
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                }
            }
            // The whole text links to the FAQ
            cantFindIdTextSpanned.setSpan(clickableCantFindID, 0, cantFindIdTextSpanned.length, SpannableString.SPAN_INCLUSIVE_INCLUSIVE)
            val textCantFindId = findViewById<TextView>(R.id.textCantFindId)
            textCantFindId.text = cantFindIdTextSpanned
            textCantFindId.movementMethod = LinkMovementMethod.getInstance()


            findViewById<Button>(R.id.buttonEnvironmentSelect).visibility = View.GONE

            // register a listener to hide any error messages once data is entered in the field
            this@NewRegistrationFragment.inputEmail.editText?.addTextChangedListener(APECTextWatcher(this@NewRegistrationFragment.inputEmail))
            this@NewRegistrationFragment.inputPassportNumber.editText?.addTextChangedListener(APECTextWatcher(this@NewRegistrationFragment.inputPassportNumber))
            this@NewRegistrationFragment.inputDateOfBirth.editText?.addTextChangedListener(APECTextWatcher(this@NewRegistrationFragment.inputDateOfBirth))
            this@NewRegistrationFragment.inputApplicationId.editText?.addTextChangedListener(APECTextWatcher(this@NewRegistrationFragment.inputApplicationId))

            // set up a listener to dismiss keyboard when clicking on the details card
            findViewById<CardView>(R.id.newDetailsCard).setOnClickListener {
                this@NewRegistrationFragment.dismissKeyboard()
            }

            // ----------------- Clear text icon sizing. ---------------
            //
            findViewById<TextInputLayout>(R.id.inputEmailContainer)?.run {
                resizeClearTextIcon(this)
            }.also {
                // Tapping the end icon on the email field clears its text; the other fields keep
                // the layout's default end-icon behaviour.
                this@NewRegistrationFragment.inputEmail.setEndIconOnClickListener {
                    this@NewRegistrationFragment.inputEmail.editText?.setText(null)
                }
            }

            findViewById<TextInputLayout>(R.id.inputPassportNumberContainer)?.run {
                resizeClearTextIcon(this)
            }
            findViewById<TextInputLayout>(R.id.inputDateOfBirthContainer)?.run {
                resizeClearTextIcon(this)
            }

            findViewById<TextInputLayout>(R.id.inputApplicationIdContainer)?.run {
                resizeClearTextIcon(this)
            }

        }
    }

    private fun showEnvironmentDialog(fragment: NewRegistrationFragment, button: Button,view: View){
        fragment.context?.also { context ->
            val envs = au.gov.brarero.abtc.data.DataManager.Companion.Environment.values().map { env ->
                env.name
            }.toTypedArray()
            // indexOf returns -1 when no environment is set or it is not in the list, which shows
            // the dialog with nothing selected.
            val checkedItem = envs.indexOf(au.gov.brarero.abtc.data.DataManager.environment?.name)

            val dialogBuilder = AlertDialog.Builder(context).apply {
                setTitle(fragment.resources.getString(R.string.test_environment_dialog_title))
                setSingleChoiceItems(envs, checkedItem) { dialog, item ->
                    au.gov.brarero.abtc.data.DataManager.environment =
                        au.gov.brarero.abtc.data.DataManager.Companion.Environment.valueOf(
                            envs[item]
                        )
                    button.text = String.format(
                        "%s: %s \u25BC",
                        fragment.resources.getString(R.string.test_environment_label),
                        au.gov.brarero.abtc.data.DataManager.environment?.name
                    )
                    dialog.dismiss()
                }
            }
            dialogBuilder.create().show()

            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ------- Set up Date Picker Dialog ---------- //
        val dobCalendar = Calendar.getInstance()
        val dateFormat = "dd-MM-yyyy"
        // Month is zero-based in both the picker callback and Calendar, so it is passed straight
        // through without adjustment.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            dobCalendar.set(Calendar.YEAR, year)
            dobCalendar.set(Calendar.MONTH, monthOfYear)
            dobCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // Locale.ENGLISH keeps the digits and layout fixed regardless of device locale, so
            // formatDateForServer can parse this text back.
            val sdf = SimpleDateFormat(dateFormat, Locale.ENGLISH)
            inputDateOfBirth.editText?.setText(sdf.format(dobCalendar.time))
        }
        inputDateOfBirth.editText?.setOnClickListener { v ->
            context?.also { context ->
                // hide keyboard while date picker is open
                if (context is Activity) {
                    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(context.currentFocus?.windowToken, 0)
                }

                // Ensure the datepicker will open with date spinners already filled in from previous time, if present
                //
                inputDateOfBirth.editText?.text?.apply {
                    if (!isBlank()) {
                        val sdf = SimpleDateFormat(dateFormat, Locale.ENGLISH)
                        try {
                            // The stored date seeds dobCalendar so the picker reopens on the
                            // previous selection; text in any other format is cleared and the
                            // picker keeps the calendar's current value.
                            sdf.parse(inputDateOfBirth.editText?.text.toString())?.also { date ->
                                dobCalendar.time = date
                            }
                        } catch (ex: ParseException) {
                            // clear text if it doesnt fit in with our format date format
                            inputDateOfBirth.editText?.text?.clear()
                        }
                    }
                }

                // Spinner-style date picker, falling back to the standard dialog
                val datePickerDialog = try {
                    DatePickerFixedSpinner(
                        context,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        dateSetListener,
                        dobCalendar[Calendar.YEAR],
                        dobCalendar[Calendar.MONTH],
                        dobCalendar[Calendar.DAY_OF_MONTH]
                    )
                }
                catch (e: Exception) {
                    DatePickerDialog(
                        context,
                        R.style.DatePickerStyle,
                        dateSetListener,
                        dobCalendar[Calendar.YEAR],
                        dobCalendar[Calendar.MONTH],
                        dobCalendar[Calendar.DAY_OF_MONTH]
                    )
                }
                datePickerDialog.show()
            }
        }

        // ---- Set up 'next' button -----
        view.findViewById<Button>(R.id.buttonNext)?.setOnClickListener {
            if (validateFieldContents()) {
                mListener?.also {listener ->
                    val emailString = inputEmail.editText?.text.toString()
                    val passportNumberString = inputPassportNumber.editText?.text.toString()
                    // The field holds dd-MM-yyyy; the listener receives yyyy-MM-dd, e.g.
                    // "05-03-1980" becomes "1980-03-05".
                    val dobString = formatDateForServer(inputDateOfBirth.editText?.text.toString())
                    val applicationIdString = inputApplicationId.editText?.text.toString()

                    listener.onNextButtonPressed(emailString, passportNumberString, dobString, applicationIdString)
                }
            }
            // Else the validation trigger will have shown notifications on fields
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; attaching to any other context fails fast so the
        // Next button always has a receiver while attached.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so Next taps after detaching do not reach the old host.
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     */
    interface OnFragmentInteractionListener {
        fun onNextButtonPressed(email: String, passportNumber: String, dateOfBirth: String, applicationId: String)
    }

    // Resizes the end icon of the text input layout
    private fun resizeClearTextIcon(input: TextInputLayout) {
        // Looks up the end icon by the Material library's internal view id; if it is absent
        // nothing is resized, but a layout pass is still requested.
        input.findViewById<ImageView>(R.id.text_input_end_icon)?.also { clearIconView ->
            clearIconView.adjustViewBounds = true

            clearIconView.setPadding(
                resources.getDimension(R.dimen.input_icon_padding).toInt(),
                resources.getDimension(R.dimen.input_icon_padding).toInt(),
                resources.getDimension(R.dimen.input_icon_padding).toInt(),
                resources.getDimension(R.dimen.input_icon_padding).toInt()
            )
        }
        input.requestLayout()
    }

    // Validates all 4 text field contents (and the tickbox) and sets the field error properties as necessary.
    // Return true if all fields acceptable.
    private fun validateFieldContents(): Boolean {
        val emailString = inputEmail.editText?.text ?: ""
        val passportNumberString = inputPassportNumber.editText?.text ?: ""
        val dateOfBirthString = inputDateOfBirth.editText?.text ?: ""
        val applicationIdString = inputApplicationId.editText?.text ?: ""
        // Without a view there is no checkbox to read, so validation fails rather than proceeding.
        val conditionsCheckbox = view?.findViewById<CheckBox>(R.id.checkboxConditionsOfUse) ?: return false

        // Check fields are not blank and the email matches the defined email format. Else set an error message on the relevant field/s
        return if (!emailString.isBlank() && validateEmailFormat(emailString) && !passportNumberString.isBlank() && !dateOfBirthString.isBlank()
            && !applicationIdString.isBlank() && conditionsCheckbox.isChecked) {
            true
        } else {
            // A blank email gets the "required" message; only non-blank email is checked for
            // format, so the two messages never both apply.
            if (emailString.isBlank()) {
                setTextInputLayoutHighlight(inputEmail, resources.getString(R.string.email_required))
            } else if (!validateEmailFormat(emailString)) {
                setTextInputLayoutHighlight(inputEmail, resources.getString(R.string.valid_email_required))
            }

            if (passportNumberString.isBlank()) {
                setTextInputLayoutHighlight(inputPassportNumber, resources.getString(R.string.passport_number_required))
            }

            if (dateOfBirthString.isBlank()) {
                setTextInputLayoutHighlight(inputDateOfBirth, resources.getString(R.string.date_of_birth_required))
            }

            if (applicationIdString.isBlank()) {
                setTextInputLayoutHighlight(inputApplicationId, resources.getString(R.string.application_id_required))
            }
            if (!conditionsCheckbox.isChecked) {
                // User needs to read the conditions of use before completing this screen
                //
                view?.findViewById<TextView>(R.id.textCheckboxError)?.visibility = View.VISIBLE
                view?.findViewById<CheckBox>(R.id.checkboxConditionsOfUse)?.let {
                    CompoundButtonCompat.setButtonTintList(it, ColorStateList.valueOf(resources.getColor(R.color.APEC_error_text_red, null)))
                }
            }

            false
        }
    }

    /**
     * If errorString is not null, sets the error and enables error messaging for the passed in TextInputLayout.
     * If errorString is null, removes the error and disables error messaging for the passed in TextInputLayout.
     *
     * @param textEditLayout    The [TextInputLayout] where the error should be set
     * @param errorString       The error text or null to remove the error.
     */
    private fun setTextInputLayoutHighlight(textEditLayout: TextInputLayout, errorString: String?) {
        // A non-null message enables and sets the error; null clears the text before disabling
        // error mode.
        errorString?.apply {
            textEditLayout.isErrorEnabled = true
            textEditLayout.error = this
        } ?: run {
            textEditLayout.error = null
            textEditLayout.isErrorEnabled = false
        }
    }

    // Converts a dd-MM-yyyy date into the yyyy-MM-dd form sent to the server
    private fun formatDateForServer(editTextDateString: String): String {
        val dateFormatFrom = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        val dateFormatTo = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // Text that does not match dd-MM-yyyy, such as a date typed in another form, gives "".
        val parsedDate = try { dateFormatFrom.parse(editTextDateString) } catch (e: ParseException) { null }
        return parsedDate?.run {
            dateFormatTo.format(parsedDate)
        } ?: ""
    }

    // Text watcher that removes the error once the field has text again
    private inner class APECTextWatcher(private val targetLayout: TextInputLayout) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Errors are cleared only once the field holds non-whitespace text; emptying a field
            // never re-adds an error, that happens only on validation.
            if (!targetLayout.editText?.text.isNullOrBlank()) {
                setTextInputLayoutHighlight(targetLayout, null)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
    }


    // Simple email format check
    private fun validateEmailFormat(emailAddress: CharSequence): Boolean {
        // Check that the email address has one and only one @ sign.
        if (emailAddress.filterIndexed { _, c -> c == '@' }.length != 1) {
            return false
        }

        // Check that the email address has at least one full stop in it.

        if (!emailAddress.contains('.')) {
            return false
        }

        // Check that the emailAddress does not start or end with an @ or . symbol.
        if (emailAddress.startsWith('@') || emailAddress.startsWith('.') || emailAddress.endsWith('@') || emailAddress.endsWith('.')) {
            return false
        }

        // Check that the @ sign appears before the last . in the email address
        if (emailAddress.indexOf('@') > emailAddress.lastIndexOf('.')) {
            return false
        }

        // Check that the character right after the @ symbol is not a full stop
        if (emailAddress[emailAddress.indexOf('@') + 1] == '.') {
            return false
        }
        return true
    }
}
