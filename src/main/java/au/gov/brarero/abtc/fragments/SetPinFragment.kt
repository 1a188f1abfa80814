/*
 * Shows the set-PIN screen: a conditions-of-use link that opens HelpPageActivity, the app version
 * label, and a login button. The button press is forwarded to the host activity through
 * OnFragmentInteractionListener. onAttach rejects hosts that lack the listener and onDetach clears
 * it, so a press after detach does nothing. Tapping the card container dismisses the keyboard.
 */
package au.gov.brarero.abtc.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import au.gov.brarero.abtc.BuildConfig
import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.activities.HelpPageActivity
import au.gov.brarero.abtc.additions.extensions.dismissKeyboard
import au.gov.brarero.abtc.utilities.APECConstants

class SetPinFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_set_pin, container, false)

        ////// HOOK UP THE TERMS & CONDITIONS
        // Make a hyperlink interpreted portion of the text
        val prefix = resources.getString(R.string.by_logging_in)
        val colouredText = resources.getString(R.string.conditions_of_use)
        val s = String.format("%s %s %s", prefix, colouredText, resources.getString(R.string.for_the_apec_app))

        // With a 10-character prefix the span starts at index 10, the space the format inserts,
        // and the +1 makes it end just after colouredText.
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

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }

        }

        // Only this middle range is clickable, so LinkMovementMethod ignores taps on the
        // surrounding words.
        sendBody.setSpan(termsCondClicker, startPos, endPos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        val checkboxConditionsOfUse = view.findViewById<TextView>(R.id.checkboxConditionsOfUse)
        checkboxConditionsOfUse.text = sendBody
        checkboxConditionsOfUse.movementMethod = LinkMovementMethod.getInstance()

        //// FILL IN THE VERSION "TEXT"
        val versionTextView = view.findViewById<TextView>(R.id.textVersionNumber)
        val versionText = resources.getString(R.string.version_label)
        // Fills the placeholder in version_label with VERSION_NAME.
        val versionString = String.format(versionText, BuildConfig.VERSION_NAME)
        versionTextView.text = versionString
        // Tapping the card outside any field dismisses the keyboard.
        view.findViewById<CardView>(R.id.cardSetPinContainer).setOnClickListener {
            this.dismissKeyboard()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnLogin = view.findViewById<Button>(R.id.buttonLogin)
        btnLogin?.setOnClickListener {
            // A null listener, after detach, makes the press a no-op.
            mListener?.onLoginButtonPressed()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // Fails at attach time when the host does not implement the listener.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onLoginButtonPressed()
    }


    companion object {
        /**
         * Takes no arguments, so nothing is stored in the fragment's arguments bundle.
         */
        fun newInstance(): SetPinFragment = SetPinFragment()
    }
}
