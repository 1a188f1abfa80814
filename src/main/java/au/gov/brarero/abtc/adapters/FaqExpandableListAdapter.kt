/*
 * Supplies an ExpandableListView of FAQs in which each group is a question string from the header
 * list. Each group has exactly one child, the answer found in the map by that question's text.
 * Answers are rendered as HTML with clickable links, and the header's dropdown icon mirrors
 * whether the group is expanded. Rows reuse the view the list passes back and are inflated from
 * the stored context only when none is given.
 */
package au.gov.brarero.abtc.adapters

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import au.gov.brarero.abtc.R

class FaqExpandableListAdapter(context: Context, listDataHeader: List<String>?,
                               listChildData: HashMap<String, CharSequence>?) : BaseExpandableListAdapter() {
    private var _context: Context? = context
    private var _listDataHeader: List<String>? = listDataHeader
    private var _listDataChild: HashMap<String, CharSequence>? = listChildData

    /**
     * childPosition is ignored because each group has a single child. The result is null when the
     * map is null or has no entry for the question.
     */
    override fun getChild(groupPosition: Int, childPosititon: Int): CharSequence? {
        val childData = _listDataChild ?: return null
        val key = _listDataHeader?.get(groupPosition)
        return childData[key]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, view: View?, parent: ViewGroup?): View? {
        var convertView: View? = view

        val childText = getChild(groupPosition, childPosition).toString()

        if (convertView == null) {
            val layoutInflater = _context
                    ?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The row is inflated without a parent, so the list lays it out when it is attached.
            convertView = layoutInflater.inflate(R.layout.faq_list_body, null)
        }

        val txtListChild = convertView?.findViewById<TextView>(R.id.textListItem)
        txtListChild?.text = Html.fromHtml(childText, Html.FROM_HTML_MODE_LEGACY)
        // The movement method is what makes links in the HTML answer respond to taps.
        txtListChild?.movementMethod = LinkMovementMethod.getInstance()

        return convertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Every group reports exactly one child, the answer.
        return 1
    }

    override fun getGroup(groupPosition: Int): String? {
        return _listDataHeader?.get(groupPosition)
    }

    override fun getGroupCount(): Int {
        // The header list must not be null here, or the non-null assertion throws.
        return _listDataHeader!!.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, view: View?, parent: ViewGroup?): View? {
        var convertView: View? = view

        val headerTitle = getGroup(groupPosition) as String
        if (convertView == null) {
            val layoutInflater = _context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.faq_list_header, null)
        }

        // The icon's selected state is set on every bind so that a recycled header does not keep
        // another group's expansion state.
        convertView?.findViewById<ImageView?>(R.id.iconDropdown)?.isSelected = isExpanded

        val lblListHeader = convertView?.findViewById<TextView>(R.id.textListHeader)
        lblListHeader?.text = headerTitle

        return convertView
    }

    override fun hasStableIds(): Boolean {
        // Ids are plain positions, so they are not stable across data changes.
        return false
    }

    override fun isChildSelectable(groupPosition: Int,
                                   childPosition: Int): Boolean {
        return true
    }
}
