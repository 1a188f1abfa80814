/*
 * Shows frequently asked questions as an expandable list built from the shared AbtcFaqList. If
 * that list is empty, it is first filled from the bundled default_faq.json asset. prepareListData
 * turns the questions and answers into a header list and a question-to-answer map for
 * FaqExpandableListAdapter. The group whose question equals the "expandedKeyName" argument starts
 * expanded, and a message is shown when the list is still empty.
 */
package au.gov.brarero.abtc.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.adapters.FaqExpandableListAdapter
import au.gov.brarero.abtc.services.model.AbtcFaq
import au.gov.brarero.abtc.services.model.AbtcFaqList

import com.google.gson.Gson

import org.json.JSONArray

import java.util.HashMap

class FrequentlyAskedQuestionsFragment : Fragment() {

    /**
     * Headers are the questions in list order; the map keys answers by question text, so a
     * repeated question keeps only its last answer in the map.
     */
    private var listDataHeader: List<String>? = null
    private var listDataChild: HashMap<String, CharSequence>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val faqsFragmentView = inflater.inflate(R.layout.fragment_frequently_asked_questions, container, false)

        val expandableListView =  faqsFragmentView.findViewById<ExpandableListView>(R.id.faqsListView)

        // preparing list data
        prepareListData()

        // The adapter is only set while the fragment has an activity.
        activity?.let {
            val listAdapter = FaqExpandableListAdapter(it, listDataHeader, listDataChild)

            // setting list adapter
            expandableListView.setAdapter(listAdapter)
        }

        val pageSelection = arguments?.getString("expandedKeyName")

        // Group indexes match this list because the headers come from the same getAllQuestions
        // call; a null or unmatched argument expands nothing.
        for ((index, value) in AbtcFaqList.getAllQuestions().withIndex()) {
            if (value == pageSelection) {
                // Order expansion from here
                expandableListView.expandGroup(index)
            }
        }


        try {
            val faqListContent =  AbtcFaqList.listContent
            // Checked after the default load, so the message shows only when both sources produced
            // nothing.
            if (faqListContent.isEmpty()) {
                faqsFragmentView.findViewById<TextView>(R.id.tv_unable_to_load_faq).visibility = View.VISIBLE
            } else {
                faqsFragmentView.findViewById<TextView>(R.id.tv_unable_to_load_faq).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return faqsFragmentView
    }

    /*
   * Preparing the list data
   */
    private fun prepareListData() {

        // Defaults load only into an empty shared list, so content already present is never
        // replaced, and loaded defaults persist in AbtcFaqList for later views.
        if (AbtcFaqList.listContent.isEmpty()) {

            // No FAQ loaded yet; fall back to the bundled default list
            try {

                val defaultFaqStream = requireContext().assets.open("default_faq.json")
                //Open the file as text and bufferedreader object
                val defaultFaqContent = defaultFaqStream.bufferedReader(Charsets.UTF_8).use{
                    it.readText()
                }
                val faqsJsonArray = JSONArray(defaultFaqContent)

                // Fill the faq list
                for (i in 0 until faqsJsonArray.length()) {
                    try {

                        // Each array element is turned back into JSON text and parsed by Gson; an
                        // element that fails is skipped and the rest still load.
                        val faqObject = Gson().fromJson(faqsJsonArray.getString(i), AbtcFaq::class.java)
                        AbtcFaqList.addFaqToList(faqObject)

                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
                // A missing asset or invalid JSON array leaves the list empty, which later shows
                // the unable-to-load message.
                e.printStackTrace()
            }

        }

        val faqQuestions = AbtcFaqList.getAllQuestions()
        
        val faqAnswers = AbtcFaqList.getAllAnswers()
        val tempListDataChild: HashMap<String, CharSequence> = HashMap()
        
        // Pairs questions and answers by position, relying on both lists lining up with
        // listContent.
        for (i in  0..AbtcFaqList.listContent.lastIndex){
            tempListDataChild[faqQuestions[i]] = faqAnswers[i]
        }

        listDataHeader = AbtcFaqList.getAllQuestions()
        listDataChild = tempListDataChild
    }



    companion object {
        /**
         * The key is matched against question text to choose the group expanded on open.
         */
        fun newInstance(
                 expandedKeyName: String
        ): FrequentlyAskedQuestionsFragment {
            val fragment =
                FrequentlyAskedQuestionsFragment()
            val args = Bundle()
            args.putString("expandedKeyName", expandedKeyName)
            fragment.arguments = args
            return fragment
        }
    }
}
