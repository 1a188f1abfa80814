/*
 * Shows the PIN entry screen, where one input field takes the typed PIN and mirrors it, one
 * character each, into four digit boxes. When the fourth character arrives, the input is disabled
 * and the PIN goes to the host activity through OnFragmentInteractionListener; a rejected PIN is
 * wiped and typing re-enabled after a short delay. onAttach requires the host to implement that
 * listener, and onDetach drops it, so clicks after detach do nothing. onCreateView wires clickable
 * spans for conditions of use, forgot PIN and forget me. Focus and the soft keyboard are sent to
 * the input on creation, on resume and whenever a digit box is tapped.
 */
package au.gov.brarero.abtc.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import au.gov.brarero.abtc.BuildConfig
import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.activities.HelpPageActivity
import au.gov.brarero.abtc.additions.extensions.dismissKeyboard
import au.gov.brarero.abtc.utilities.APECConstants
import au.gov.brarero.abtc.views.EditTextUnmoveableCursor

class EnterPinFragment : Fragment(), View.OnClickListener {
    /**
     * Digit boxes are only displays, bound in onViewCreated and rewritten from the input field on
     * every change; tapping one refocuses the input rather than editing it.
     */
    var pinDigit1: EditText? = null
    var pinDigit2: EditText? = null
    var pinDigit3: EditText? = null
    var pinDigit4: EditText? = null

    private var pinInput: EditText? = null

    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_enter_pin, container, false)

        ////// HOOK UP THE TERMS & CONDITIONS
        // Make a hyperlink interpreted portion of the text
        val prefix = resources.getString(R.string.by_logging_in)
        val colouredText = resources.getString(R.string.conditions_of_use)
        val s = String.format("%s %s %s", prefix, colouredText, resources.getString(R.string.for_the_apec_app))

        // The format puts one space after prefix, so with a 10-character prefix and 8-character
        // colouredText the span runs from 10 to 19 and covers the separating space plus the
        // coloured words; the +1 in endPos accounts for that space.
        val startPos = prefix.length
        val endPos = (prefix + colouredText).length + 1
        val sendBody = SpannableString(s)


        val termsCondClicker = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(activity, HelpPageActivity::class.java).apply {
                    putExtra("isStandaloneMode", true)
                    putExtra("tagFragmentToDisplay", APECConstants.HelpPageTypeTag.CONDITIONS.tagValue)
                }
                startActivity(intent)
            }

            // Keeps the link colour applied by super but drops the underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }

        }

        sendBody.setSpan(termsCondClicker, startPos, endPos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        val checkboxConditionsOfUse = view.findViewById<TextView>(R.id.checkboxConditionsOfUse)
        checkboxConditionsOfUse.text = sendBody
        checkboxConditionsOfUse.movementMethod = LinkMovementMethod.getInstance()

        /// Fill in Forgot Pin
        val textForgotPin = view.findViewById<TextView>(R.id.textForgotPin)
        val fpContent = resources.getString(R.string.forgot_pin)
        val spannableFp = SpannableString(fpContent)
        val forgotPinClicker = object : ClickableSpan() {

            override fun onClick(widget: View) {
                // mListener is null once detached, so the click is then ignored.
                mListener?.onForgotPinClicked()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spannableFp.setSpan(forgotPinClicker, 0, spannableFp.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        textForgotPin.text = spannableFp
        textForgotPin.movementMethod = LinkMovementMethod.getInstance()

        /// Fill in Forget Me
        val textForgetMe = view.findViewById<TextView>(R.id.textForgetMe)
        val fmContent = resources.getString(R.string.forget_me)
        val spannableFm = SpannableString(fmContent)
        val forgetMeClicker = object : ClickableSpan() {

            override fun onClick(widget: View) {
                mListener?.onForgetMeClicked()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spannableFm.setSpan(forgetMeClicker, 0, spannableFm.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        textForgetMe.text = spannableFm
        textForgetMe.movementMethod = LinkMovementMethod.getInstance()

        //// FILL IN THE VERSION "TEXT"
        val versionTextView = view.findViewById<TextView>(R.id.textVersionNumber)
        val versionText = resources.getString(R.string.version_label)
        // version_label is a format string whose placeholder receives VERSION_NAME.
        val versionString = String.format(versionText, BuildConfig.VERSION_NAME)
        versionTextView.text = versionString

        view.findViewById<CardView>(R.id.cardDetailsContainer).setOnClickListener {
            this.dismissKeyboard()
        }

        // The fragment's own view property is not set until onCreateView returns, so the freshly
        // inflated view is passed in.
        setFocusOnPinInput(view);

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pinDigit1 = view.findViewById(R.id.entryPinDigit1)
        pinDigit2 = view.findViewById(R.id.entryPinDigit2)
        pinDigit3 = view.findViewById(R.id.entryPinDigit3)
        pinDigit4 = view.findViewById(R.id.entryPinDigit4)


        val pinInputEditable = view.findViewById<EditText>(R.id.entryPinInput)
        pinInput = pinInputEditable
        pinInputEditable?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Reads the field's current text; each box below takes one index, and subSequence
                // throws when the text is too short, so the catch clears that box. For input "12",
                // boxes 1 and 2 show '1' and '2' while boxes 3 and 4 are cleared.
                val inputValue = pinInputEditable.text

                try {
                    pinDigit1?.setText(inputValue.subSequence(0, 1))
                } catch (e: Exception) {
                    pinDigit1?.text?.clear()
                }

                try {
                    pinDigit2?.setText(inputValue.subSequence(1, 2))
                } catch (e: Exception) {
                    pinDigit2?.text?.clear()
                }

                try {
                    pinDigit3?.setText(inputValue.subSequence(2, 3))
                } catch (e: Exception) {
                    pinDigit3?.text?.clear()
                }

                try {
                    // Reaching here means at least four characters exist; the field is disabled
                    // before handing over the PIN. With no listener the PIN counts as accepted and
                    // the field stays disabled. Any exception thrown by onPinEntered also lands in
                    // the catch, clearing box 4.
                    pinDigit4?.setText(inputValue.subSequence(3, 4))
                    pinInputEditable.isEnabled = false
                    val didAccept = mListener?.onPinEntered(inputValue) ?: true
                    if (!didAccept) {

                        // After 250 ms the field is re-enabled and cleared; clearing fires this
                        // watcher again with empty text, which empties all four boxes.
                        val handler = Handler()
                        handler.postDelayed({
                            pinInputEditable.isEnabled = true
                            pinInputEditable.text.clear()
                        }, 250)
                    }
                } catch (e: Exception) {
                    pinDigit4?.text?.clear()
                }

            }


        })

        pinDigit1?.setOnClickListener(this)
        pinDigit2?.setOnClickListener(this)
        pinDigit3?.setOnClickListener(this)
        pinDigit4?.setOnClickListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // A host that does not implement the listener fails at attach time rather than on
            // first use.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onResume() {
        super.onResume()
        // Clearing triggers the watcher, so the digit boxes empty too; the field is re-enabled in
        // case a previous accepted PIN left it disabled.
        pinInput?.text?.clear()
        pinInput?.isEnabled = true
        setFocusOnPinInput(view)
    }


    /**
     * Focus is requested at once, but the keyboard is shown 200 ms later on the view's queue; if
     * the activity is gone the cast yields null and no keyboard appears.
     */
    private fun setFocusOnPinInput(view: View?) {

        val entryBox = view?.findViewById<EditTextUnmoveableCursor>(R.id.entryPinInput)
        entryBox?.requestFocus()

        entryBox?.postDelayed({
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(entryBox, 0)
        }, 200)
    }

    /**
     * Receives taps from the four digit boxes only.
     */
    override fun onClick(v: View?) {
        Log.d("**", "Sending focus back to input field")
        setFocusOnPinInput(view)
    }


    interface OnFragmentInteractionListener {
        // returns false if the pin should be cleared and reentered.
        @Throws(InterruptedException::class)
        fun onPinEntered(pin: CharSequence): Boolean
        fun onForgotPinClicked()
        fun onForgetMeClicked()
    }

    companion object {
        fun newInstance(): EnterPinFragment = EnterPinFragment()
    }
}
