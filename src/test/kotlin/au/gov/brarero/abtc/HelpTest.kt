/*
 * Tests the help pages: the terms page and its menu, the FAQ page filled from the bundled asset or
 * from remote config, and reuse of cached config after a fetch fails. Each page is opened by
 * building HelpPageActivity from an intent carrying "tagFragmentToDisplay" and, optionally,
 * "faqKeyToExpand". The options menu is read by inflating it into a MenuBuilder and passing its
 * items to onOptionsItemSelected, with no action bar involved.
 */
package au.gov.brarero.abtc

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import au.gov.brarero.abtc.activities.HelpPageActivity
import au.gov.brarero.abtc.fragments.TermsConditionsFragment
import au.gov.brarero.abtc.services.model.AbtcFaqList
import au.gov.brarero.abtc.services.model.AbtcNotificationList
import au.gov.brarero.abtc.start.Phone
import au.gov.brarero.abtc.utilities.APECConstants
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HelpTest : AppTest() {
    /**
     * The FAQ key is looked up among the bundled question titles, so it must equal a question's
     * title text.
     */
    private val findIdKey = APECConstants.FAQItemKeys.FINDAPPLICATIONID.tagValue

    private fun launchHelp(intent: Intent): HelpPageActivity =
        Robolectric.buildActivity(HelpPageActivity::class.java, intent).setup().get()

    private fun helpIntent(page: APECConstants.HelpPageTypeTag) = Intent(app, HelpPageActivity::class.java)
        .putExtra("tagFragmentToDisplay", page.tagValue)

    /**
     * MenuBuilder gives a real Menu that onCreateOptionsMenu can inflate into.
     */
    private fun menuOf(activity: HelpPageActivity) = MenuBuilder(activity).also { activity.onCreateOptionsMenu(it) }

    private fun faqList(activity: HelpPageActivity) = activity.findViewById<ExpandableListView>(R.id.faqsListView)

    /**
     * Each group in the adapter is a question string, in display order.
     */
    private fun questions(list: ExpandableListView) =
        (0 until list.expandableListAdapter.groupCount).map { list.expandableListAdapter.getGroup(it) as String }

    @Test
    fun termsPageShowsStyledTermsAndHamburgerOpensMenu() {
        val activity = launchHelp(helpIntent(APECConstants.HelpPageTypeTag.CONDITIONS))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.helpPageContainer) is TermsConditionsFragment)
        val terms = activity.findViewById<TextView>(R.id.textTermsConditions).text
        assertTrue(terms.startsWith("Conditions of Use"))
        // A StyleSpan shows that the terms were rendered from markup, not shown as plain text.
        assertTrue((terms as Spanned).getSpans(0, terms.length, StyleSpan::class.java).isNotEmpty())

        val menu = menuOf(activity)
        // The terms page opened normally gets the hamburger item and no close item.
        assertNull(menu.findItem(R.id.menu_standalone_close))
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_hamburger))
        val menuDialog = ShadowDialog.getLatestDialog()
        assertTrue(menuDialog.isShowing)
        assertTrue(menuDialog.findViewById<TextView>(R.id.linkFaqs) != null)
    }

    /** No remote config and nothing cached; the registration link opens the bundled FAQs. */
    @Test
    fun cantFindIdLinkOpensBundledFaqsStandaloneWithItsQuestionExpanded() {
        val login = launchLogin()
        // Returning true idles the looper once and stops.
        idleUntil { true }
        // freshStart cleared the remote config setting, so nothing fills the FAQ list.
        assertTrue(AbtcFaqList.listContent.isEmpty())

        val link = login.findViewById<TextView>(R.id.textCantFindId).text as Spanned
        // single() fails if the text holds no link or more than one.
        link.getSpans(0, link.length, ClickableSpan::class.java).single().onClick(login.findViewById(R.id.textCantFindId))
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(HelpPageActivity::class.java.name, intent.component?.className)

        val help = launchHelp(intent)
        val list = faqList(help)
        val bundled = JSONArray(app.assets.open("default_faq.json").bufferedReader().readText())
        val bundledQuestions = (0 until bundled.length()).map { bundled.getJSONObject(it).getString("title") }
        assertEquals(bundledQuestions, questions(list))
        val index = bundledQuestions.indexOf(findIdKey)
        // An index above 0 keeps this from being confused with a page that expands its first group
        // by default.
        assertTrue(index > 0)
        // Exactly one group, the asked-for question, is expanded.
        assertEquals(listOf(index), bundledQuestions.indices.filter { list.isGroupExpanded(it) })

        val menu = menuOf(help)
        // Opened standalone, the page swaps the hamburger for a close item, and pressing close
        // finishes the activity.
        assertNull(menu.findItem(R.id.menu_hamburger))
        help.onOptionsItemSelected(menu.findItem(R.id.menu_standalone_close))
        assertTrue(help.isFinishing)
    }

    /** The login screen fetches remote config; the FAQ page and notification list use it. */
    @Test
    fun remoteConfigFillsNotificationsAndFaqPage() {
        System.setProperty("abtc.remoteconfig.file", Phone.REMOTE_CONFIG_FILE)
        launchLogin()
        // The config fetch is asynchronous, so the test waits until notifications arrive.
        idleUntil { AbtcNotificationList.listContent.isNotEmpty() }
        assertEquals(listOf("Service update", "Planned maintenance"), AbtcNotificationList.getAllNotificationTitles())
        assertEquals(4, AbtcFaqList.listContent.size)

        // The test expects the first group expanded here; the fourth question is the PIN one.
        val list = faqList(launchHelp(helpIntent(APECConstants.HelpPageTypeTag.FAQS).putExtra("faqKeyToExpand", findIdKey)))
        assertEquals(AbtcFaqList.getAllQuestions(), questions(list))
        assertEquals("What happens if I forget my PIN?", questions(list)[3])
        assertTrue(list.isGroupExpanded(0))
    }

    @Test
    fun failedFetchUsesValuesCachedFromLastSuccessfulFetch() {
        System.setProperty("abtc.remoteconfig.file", Phone.REMOTE_CONFIG_FILE)
        launchLogin()
        idleUntil { AbtcNotificationList.listContent.isNotEmpty() }
        // toList copies the contents so that clearList below does not empty the expected values.
        val notifications = AbtcNotificationList.listContent.toList()
        val faqs = AbtcFaqList.listContent.toList()

        // Without the file the second fetch fails, and the lists can only be refilled from values
        // cached by the first fetch.
        System.clearProperty("abtc.remoteconfig.file")
        AbtcNotificationList.clearList()
        AbtcFaqList.clearList()
        launchLogin()
        idleUntil { AbtcNotificationList.listContent.isNotEmpty() }
        assertEquals(notifications, AbtcNotificationList.listContent)
        assertEquals(faqs, AbtcFaqList.listContent)
    }
}
