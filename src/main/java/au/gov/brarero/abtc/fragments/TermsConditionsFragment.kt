/*
 * Shows the static terms and conditions text in one TextView, with its links active; newInstance
 * builds the fragment and onCreateView inflates the layout and fills in the text.
 */
package au.gov.brarero.abtc.fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.data.APECStaticData

/**
 * Terms and Conditions information screen.
 *
 */
class TermsConditionsFragment : Fragment() {

    companion object {
        fun newInstance() = TermsConditionsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view : View = inflater.inflate(R.layout.fragment_terms_conditions, container, false)
        val textView  = view.findViewById(R.id.textTermsConditions) as TextView
        textView.text=APECStaticData.termsAndConditions
        // Without LinkMovementMethod, link spans in the text would not respond to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
        return view
    }
}
