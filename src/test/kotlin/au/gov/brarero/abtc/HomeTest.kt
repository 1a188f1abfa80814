/*
 * Tests the home screen end to end: display of the stored card, refresh against the card service,
 * images, the full card with its MRZ, the menu, and logout. Most tests first register a holder on
 * the login screen with PIN 2580, then build HomePageActivity. DataManager.logout stands for a
 * restart in which only storage remains and a refresh is due. Tests that need changed card data
 * start a second card service on a temporary copy of the holders and point the URL setting at it;
 * @After restores the URL and destroys every home screen in homes.
 */
package au.gov.brarero.abtc

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.SensorManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import au.gov.brarero.abtc.activities.HelpPageActivity
import au.gov.brarero.abtc.activities.HomePageActivity
import au.gov.brarero.abtc.activities.LoginActivity
import au.gov.brarero.abtc.data.DataManager
import au.gov.brarero.abtc.start.Phone
import au.gov.brarero.abtc.utilities.APECConstants.DataStorageKey
import au.gov.brarero.abtc.views.HolographicPanelSurfaceView
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.cardservice.CardServiceStandIn
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Home screen, refresh, full card, menu and background logout. */
class HomeTest : AppTest() {
    /**
     * The folder and its copied holders are deleted after each test.
     */
    @get:Rule val temp = TemporaryFolder()
    /**
     * Saved before each test because serveHolders and the failing-refresh test overwrite the
     * setting.
     */
    private var cardUrl: String? = null
    private var otherService: CardServiceStandIn? = null
    private val homes = mutableListOf<ActivityController<HomePageActivity>>()
    /**
     * Set only by serveHolders; calling writeHolders before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var holdersFile: File

    @Before fun rememberCardService() { cardUrl = System.getProperty("abtc.cardservice.url") }

    @After fun closeHomesAndRestoreCardService() {
        homes.forEach { it.pause().stop().destroy() } // their process lifecycle observers go too
        otherService?.stop()
        // The !! relies on the URL saved in @Before, which Phone.setUp put in place when it
        // started the card service.
        System.setProperty("abtc.cardservice.url", cardUrl!!)
    }

    /** Registers (Olivia unless told) and sets a PIN; login closes as home opens (CLEAR_TASK). */
    private fun registerAndSetPin(register: (Activity) -> Unit = ::registerOlivia) {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        // Fragment changes and service answers are asynchronous, so each step waits for the
        // fragment tag.
        idleUntil { currentFragmentTag(login) == "new-registration" }
        register(login)
        idleUntil { currentFragmentTag(login) == "set-pin" }
        login.findViewById<EditText>(R.id.inputNewPin).setText("2580")
        login.findViewById<EditText>(R.id.inputConfirmPin).setText("2580")
        login.findViewById<View>(R.id.buttonLogin).performClick()
        // nextStartedActivity removes the intent from the queue as it reads it.
        assertEquals(HomePageActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // The login activity is destroyed so that it does not live on into the steps that follow.
        controller.pause().stop().destroy()
    }

    private fun launchHome(): HomePageActivity =
        Robolectric.buildActivity(HomePageActivity::class.java).setup().also { homes += it }.get()

    private fun text(parent: View, id: Int) = parent.findViewById<TextView>(id).text.toString()
    private fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)
    /**
     * Null when there is no drawable or it is not a bitmap, as with the grey placeholder.
     */
    private fun bitmap(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap
    private fun economies(activity: Activity) = activity.findViewById<FlexboxLayout>(R.id.economyListContainer)
        .let { box -> (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() } }
    /**
     * AlertDialog keeps its title in a TextView with appcompat's alertTitle id.
     */
    private fun title(dialog: AlertDialog) = text(dialog.window!!.decorView, androidx.appcompat.R.id.alertTitle)

    /** The next started activity of [type], skipping others (the permission request). */
    private fun started(activity: Activity, type: Class<*>): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == type.name }

    /** Points the app at a second card service on a copy of the sample holders. */
    private fun serveHolders(changeCard: (JsonObject) -> Unit = {}) {
        // The images folder is copied next to the new holders file so the image names in it
        // resolve, and the second service reads the copy.
        val dir = temp.newFolder()
        File(Phone.HOLDERS_FILE).resolveSibling("images").copyRecursively(dir.resolve("images"))
        holdersFile = dir.resolve("holders.json")
        writeHolders(changeCard = changeCard)
        otherService = CardServiceStandIn.start(holdersFile.toPath())
        System.setProperty("abtc.cardservice.url", otherService!!.cardUrl())
    }

    /** Rewrites the second service's holders (it reads them on each request). */
    private fun writeHolders(withOlivia: Boolean = true, changeCard: (JsonObject) -> Unit = {}) {
        val holders = JsonParser.parseString(File(Phone.HOLDERS_FILE).readText()).asJsonArray
        // The change is made to the first holder's card before any removal, so withOlivia = false
        // drops that holder whatever the change.
        changeCard(holders[0].asJsonObject.getAsJsonObject("card"))
        if (!withOlivia) holders.remove(0)
        holdersFile.writeText(holders.toString())
    }

    @Test
    fun storedCardIsShownOfflineWithPhotoSignatureAndNotifications() {
        System.setProperty("abtc.remoteconfig.file", Phone.REMOTE_CONFIG_FILE)
        registerAndSetPin()
        DataManager.logout() // the app closed: only what is stored remains
        // Offline, no refresh is tried, and the status reads "Offline".
        Phone.setOnline(false)
        val home = launchHome()
        val photo = home.findViewById<ImageView>(R.id.imageCardPhoto)
        val signature = home.findViewById<ImageView>(R.id.imageCardSignature)
        idleUntil { bitmap(photo) != null && bitmap(signature) != null }
        // The photo is 60 wide and the signature 120, which is how the refresh test later tells
        // that the photo was replaced.
        assertEquals(listOf(60, 120), listOf(bitmap(photo)!!.width, bitmap(signature)!!.width))

        // The registration typed "pa4821937", and the card shows the passport number as
        // "PA4821937"; the last name is upper case before the given name, and dates read like "12
        // Mar 84".
        assertEquals(listOf("TRAN, Olivia", "F", "AUS", "12 Mar 84", "A28405716", "30 Jun 29", "PA4821937", "Final", "Offline"),
            listOf(R.id.valueName, R.id.valueSex, R.id.valueEconomy, R.id.valueDateOfBirth, R.id.valueDocumentNumber,
                R.id.valueExpiryDate, R.id.valuePassportNumber, R.id.valueStatus, R.id.labelRefreshStatus).map { text(home, it) })
        assertEquals(listOf("CAN", "CHN", "HKG", "JPN", "KOR", "NZL", "SGP", "THA", "USA"), economies(home)) // no RUS
        val today = SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).format(Date())
        // The date is today's in local time, followed by a 12-hour time with AM or PM and no
        // space, such as "9:05AM".
        assertTrue(text(home, R.id.labelRefreshDate).matches(Regex("Last refreshed $today \\d{1,2}:\\d\\d[AP]M")))

        val notifications = home.findViewById<RecyclerView>(R.id.rv_notifications)
        // The sample remote config holds two notifications; the first row is created and bound
        // directly to read its text.
        assertEquals(2, notifications.adapter!!.itemCount)
        val row = notifications.adapter!!.createViewHolder(notifications, 0).also { notifications.adapter!!.bindViewHolder(it, 0) }
        assertTrue(text(row.itemView, R.id.tv_notification_content).startsWith("Card details can now be refreshed"))
    }

    @Test
    fun tappingPhotoOrSignatureShowsItFullSize() {
        registerAndSetPin()
        val home = launchHome()
        for (id in listOf(R.id.imageCardPhoto, R.id.imageCardSignature)) {
            val image = home.findViewById<ImageView>(id)
            idleUntil { bitmap(image) != null }
            image.performClick()
            val dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
            assertSame(bitmap(image), bitmap(dialog.findViewById(R.id.imageFullscreenPhoto)))
            closeCard(dialog)
        }
    }

    @Test
    fun refreshAfterPinLoginShowsAndStoresNewDetailsAndImages() {
        registerAndSetPin()
        serveHolders { card ->
            card.addProperty("lastName", "Tran-Nguyen")
            card.addProperty("cardStatus", "Active Interim")
            // Given as NZL then JPN, the economies are shown sorted as JPN, NZL.
            card.add("clearedEconomies", JsonArray().apply { add("NZL"); add("JPN") })
            card.addProperty("photo", "tran-signature.png") // a new photo of another size
        }
        DataManager.logout() // as a PIN login leaves it: a refresh is due when online
        val home = launchHome()
        val photo = home.findViewById<ImageView>(R.id.imageCardPhoto)
        // The test waits for both the new name and the new photo, which is 120 wide.
        idleUntil { text(home, R.id.valueName) == "TRAN-NGUYEN, Olivia" && bitmap(photo)?.width == 120 }
        // A status of "Active Interim" is shown as "Interim".
        assertEquals("Interim", text(home, R.id.valueStatus))
        assertEquals("Online", text(home, R.id.labelRefreshStatus))
        assertEquals(listOf("JPN", "NZL"), economies(home))
        // The refreshed card reaches storage, and refreshRequired is cleared, some time after the
        // screen updates, so the test waits for both.
        idleUntil { !DataManager.refreshRequired && DataManager.getCardData(app)?.lastName == "Tran-Nguyen" }

        // the new photo was stored too: an offline start shows it
        DataManager.logout()
        Phone.setOnline(false)
        val offline = launchHome().findViewById<ImageView>(R.id.imageCardPhoto)
        idleUntil { bitmap(offline)?.width == 120 }
    }

    @Test
    fun unreadableStoredImagesShowTheGreyPlaceholder() {
        registerAndSetPin()
        DataManager.storeCardComponents(null, "A", "A", app) // not base64
        DataManager.logout()
        Phone.setOnline(false)
        val home = launchHome()
        // The progress bar goes once loading ends, whether the images decoded or not.
        idleUntil { home.findViewById<View>(R.id.progressBarImages).visibility == View.GONE }
        listOf(R.id.imageCardPhoto, R.id.imageCardSignature).forEach { assertNull(bitmap(home.findViewById(it))) }
    }

    @Test
    fun expiryDateInAnotherFormIsShownAsInvalid() {
        // The service is changed before registering, so the stored card carries the unreadable
        // date from the start.
        serveHolders { it.addProperty("expiryDate", "30/06/2029") }
        registerAndSetPin()
        val home = launchHome()
        assertEquals("(invalid date)", text(home, R.id.valueExpiryDate))
        val card = openFullCard(home)
        assertEquals("(invalid date)", text(card.window!!.decorView, R.id.valueExpiryDate))
        closeCard(card)
    }

    @Test
    fun resultOfARefreshThatEndsAfterLeavingHomeIsDropped() {
        registerAndSetPin()
        DataManager.logout() // a refresh is due
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup()
        home.pause().stop().destroy()
        // The home screen is gone before the answer arrives; the refresh still has to finish and
        // clear refreshRequired.
        idleUntil { !DataManager.refreshRequired }
    }

    @Test
    fun refreshedCardNoLongerShownReturnsToLoginWithAlert() {
        serveHolders()
        // Each round gives a change to the holders, the alert title expected on the login screen,
        // and whether the stored card and PIN are wiped: Expired and missing holders are wiped,
        // Suspended keeps both.
        for ((change, alertTitle, wiped) in listOf(
                Triple({ writeHolders { it.addProperty("cardStatus", "Expired") } }, "Card no longer valid", true),
                Triple({ writeHolders(withOlivia = false) }, "Details not found", true),
                Triple({ writeHolders { it.addProperty("cardStatus", "Suspended") } }, "Card not ready", false))) {
            // Each round starts from the unchanged holders so registration succeeds; the change
            // comes after it, so only the refresh sees it.
            writeHolders()
            registerAndSetPin()
            change()
            DataManager.logout()
            val home = launchHome()
            var login: Intent? = null
            // started() consumes the intent, so it is kept in login as soon as it is found.
            idleUntil { started(home, LoginActivity::class.java).also { login = it } != null }
            assertEquals(alertTitle, login!!.getStringExtra("alertTitle"))
            assertNotNull(login!!.getStringExtra("alertMessage"))
            assertEquals(wiped, DataManager.getCardData(app) == null)
            // The PIN key is gone in exactly the rounds where the stored card is gone.
            assertEquals(wiped, !DataManager.containsKey(DataStorageKey.USER_PIN.tagValue, app))
        }
    }

    @Test
    fun refreshThatFailsShowsDialogAndKeepsCard() {
        registerAndSetPin()
        DataManager.logout()
        // Nothing listens on port 1, so the connection is refused.
        System.setProperty("abtc.cardservice.url", "https://localhost:1/v1/admincardforholder") // connection refused
        val home = launchHome()
        idleUntil { latestDialog()?.isShowing == true }
        assertEquals("Refresh failed", title(latestDialog()!!))
        assertTrue(dialogMessage(latestDialog()!!).startsWith("The request could not be completed: "))
        // The old name stays on screen and the stored card is kept.
        assertEquals("TRAN, Olivia", text(home, R.id.valueName))
        assertNotNull(DataManager.getCardData(app))
    }

    @Test
    fun offlineForMoreThan28DaysForcesLogout() {
        registerAndSetPin()
        Phone.setOnline(false)
        fun launchRefreshedDaysAgo(days: Long): HomePageActivity {
            // Backdates the card using the pattern parseCardDetails writes; one day is 86_400_000
            // ms, so 27 days is 2,332,800,000 ms back.
            DataManager.getCardDetails()!!.updateDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - days * 86_400_000))
            // The backdated card is written to storage so the new home screen reads the older
            // date.
            DataManager.sendFullCardToStorage(app)
            return launchHome().also { idleUntil { true } }
        }
        launchRefreshedDaysAgo(27)
        // At 27 days no dialog appears; at 29 the screen asks to go online.
        assertNull(latestDialog())

        val home = launchRefreshedDaysAgo(29)
        val dialog = latestDialog()!!
        assertEquals("Please go online", title(dialog))
        assertTrue(dialog.isShowing)
        // The neutral button leads to the login screen and clears the card from memory.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil { true }
        assertNotNull(started(home, LoginActivity::class.java))
        assertNull(DataManager.getCardDetails())
    }

    private fun openFullCard(home: HomePageActivity): Dialog {
        home.findViewById<View>(R.id.buttonViewCard).performClick()
        val card = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
        // the card adds its two self-drawing views at once and the panel its four once drawn;
        // a test that ended before that would leave the drawing running into the next test
        val panel = card.findViewById<HolographicPanelSurfaceView>(R.id.surfaceViewHolographicOverlay)
        idleUntil { panel.overlayViews.size == 6 }
        return card
    }

    /** Closes a dialog with its close icon; for the card this stops the overlay's drawing thread. */
    private fun closeCard(card: Dialog) {
        card.findViewById<View>(R.id.imageIconClose).performClick()
        assertFalse(card.isShowing)
    }

    /** The MRZ lines of the full card opened on a new home screen. */
    private fun mrzLines(): List<String> {
        // Each call builds a new home screen, which is added to homes and cleaned up after the
        // test.
        val card = openFullCard(launchHome())
        return text(card.window!!.decorView, R.id.valueCardMrz).split("\n").also { closeCard(card) }
    }

    @Test
    fun fullCardShowsDetailsEconomiesAndMrzWithIcaoCheckDigits() {
        registerAndSetPin()
        val home = launchHome()
        // The test waits for the photo so the full card opens with its images loaded.
        idleUntil { bitmap(home.findViewById(R.id.imageCardPhoto)) != null }
        val card = openFullCard(home)
        val view = card.window!!.decorView
        assertEquals(listOf("Australia", "TRAN, Olivia", "F", "AUS", "12 Mar 84", "A28405716", "30 Jun 29", "AUS", "PA4821937"),
            listOf(R.id.valueCountryOfIssue, R.id.valueName, R.id.valueSex, R.id.valueEconomy, R.id.valueDateOfBirth,
                R.id.valueDocumentNumber, R.id.valueExpiryDate, R.id.valuePassportCountry, R.id.valuePassportNumber).map { text(view, it) })
        // The nine economies appear as the first nine child cells, in sorted order.
        val cells = card.findViewById<android.view.ViewGroup>(R.id.containerFullCardEconomyList)
        assertEquals(listOf("CAN", "CHN", "HKG", "JPN", "KOR", "NZL", "SGP", "THA", "USA"),
            (0 until 9).map { (cells.getChildAt(it) as TextView).text.toString() })
        listOf(R.id.imageCardPhoto, R.id.imageSignature).forEach { assertNotNull(bitmap(card.findViewById(it))) }
        val sensors = shadowOf(home.getSystemService(SensorManager::class.java))
        // The home screen registers as a sensor listener only after the card is shown, so the test
        // waits for that.
        idleUntil { sensors.hasListener(home) }
        // check digits worked out by hand with ICAO 9303 weights 7-3-1: A284057165, 8403124, 2906302, composite 5
        assertEquals(listOf("CPAUSA284057165<<<AUSPA4821937", "8403124F2906302AUS20290630<<<5", "TRAN<<OLIVIA" + "<".repeat(18)),
            text(view, R.id.valueCardMrz).split("\n"))
        // leaving home with the card up (a rotation, say) stops the sensors and closes the card
        homes.removeAt(0).pause().stop().destroy()
        // Destroying the home screen also dismissed the card and unregistered the sensor listener.
        assertFalse(card.isShowing)
        assertFalse(sensors.hasListener(home))
    }

    @Test
    fun mrzNameLineFitsLongNamesIntoThirtyCharacters() {
        registerAndSetPin {
            register(it, "max.wolstenholme@example.com", "PG3306947", "14-08-1972", "ABTC20220654")
        }
        // sex X is written as a filler; the names are cut from the given names
        assertEquals(listOf("CPAUSA204183626<<<AUSPG3306947", "7208148<3103315AUS20310331<<<0", "WOLSTENHOLME<FITZGERALD<<MAXIM"),
            mrzLines())

        // Each triple gives a first name, a last name and the expected third MRZ line of 30
        // characters. "O'Brien-Smith" loses the apostrophe and the hyphen becomes a filler: 12
        // characters plus 18 fillers. A 34-letter surname is cut to 27 so that "<<J" still fits.
        for ((first, last, line) in listOf(
            Triple("Anna Marie Louise", "Featherstonehaugh", "FEATHERSTONEHAUGH<<ANNA<MARI<L"), // no cut ends on a filler
            Triple(null, "O'Brien-Smith", "OBRIEN<SMITH" + "<".repeat(18)),
            Triple("Jo", "Abcdefghijklmnopqrstuvwxyzabcdefgh", "ABCDEFGHIJKLMNOPQRSTUVWXYZA<<J"))) {
            // Only the names change, and both memory and storage are updated before a new home
            // screen reads them.
            DataManager.setCardDetails(DataManager.getCardDetails()!!.copy(firstName = first, lastName = last))
            DataManager.sendFullCardToStorage(app)
            assertEquals(line, mrzLines()[2])
        }
    }

    @Test
    fun menuOpensCardHelpPagesAndLogsOut() {
        registerAndSetPin()
        val home = launchHome()
        // The menu item is clicked through the shadow; the menu then shows as the latest dialog.
        fun openMenu() = shadowOf(home).clickMenuItem(R.id.menu_hamburger).let { ShadowDialog.getLatestDialog() }
        val menu = openMenu()
        assertTrue(menu.isShowing)
        menu.findViewById<View>(R.id.linkCard).performClick()
        // The card link only closes the menu.
        assertFalse(menu.isShowing)
        for ((link, page) in listOf(R.id.linkFaqs to "faqs", R.id.linkTerms to "conditions")) {
            openMenu().findViewById<View>(link).performClick()
            // The FAQ and terms links start the help page with "faqs" and "conditions".
            assertEquals(page, started(home, HelpPageActivity::class.java)!!.getStringExtra("tagFragmentToDisplay"))
        }
        openMenu().findViewById<View>(R.id.linkLogout).performClick()
        assertNotNull(started(home, LoginActivity::class.java))
        assertNull(DataManager.getCardDetails())
    }

    @Test
    fun goingToBackgroundAndBackLogsOut() {
        registerAndSetPin()
        val home = launchHome()
        // the process lifecycle as ProcessLifecycleOwner reports it: in front, to the background and back
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Coming to the front alone does not log out.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertNull(started(home, LoginActivity::class.java))
        // ON_STOP then ON_START is a trip to the background and back; the logout happens on the
        // return.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertNotNull(started(home, LoginActivity::class.java))
        assertNull(DataManager.getCardDetails())
    }
}
