/*
 * Binds a fixed list of home-page notifications to a RecyclerView, one row per item. Each message
 * is shown as HTML with clickable links. Every row carries a divider that is hidden on the first
 * row only, so dividers appear only between consecutive notifications.
 */
package au.gov.brarero.abtc.adapters

import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.services.model.AbtcHomePageNotification

private const val TAG = "NotificationAdapter"

/**
 * The list is indexed directly by adapter position, and its size is the item count.
 */
class NotificationAdapter(private val notificationList: List<AbtcHomePageNotification>): RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    // Provide a reference to the views for each data item
    class ViewHolder(itemLayout: View) : RecyclerView.ViewHolder(itemLayout) {
        val content: TextView = itemLayout.findViewById(R.id.tv_notification_content)
        val divider: LinearLayout = itemLayout.findViewById(R.id.notification_divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val linearLayout = LayoutInflater.from(parent.context).inflate(R.layout.rv_cell_notification, parent, false)

        return ViewHolder(linearLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder: item $position of ${notificationList.size}")
        val content = notificationList[position]
        // A null or blank message hides the text but keeps the row. Both branches set visibility
        // because holders are recycled between positions.
        if (content.message == null || content.message.isBlank()) {
            holder.content.visibility = View.GONE
        } else {
            holder.content.visibility = View.VISIBLE
            holder.content.text = Html.fromHtml(notificationList[position].message, Html.FROM_HTML_MODE_LEGACY)
            holder.content.movementMethod = LinkMovementMethod.getInstance()
        }
        if (position == 0) {
            // Always hide the top divider
            holder.divider.visibility = View.GONE
        } else {
            // Set explicitly because a holder reused from position 0 would otherwise keep its
            // divider hidden.
            holder.divider.visibility = View.VISIBLE
        }
    }

    override fun getItemCount() = notificationList.size

}
