/*
 * Exercises the login screen under Robolectric: starting it with or without alert extras,
 * unlocking with the PIN, counting down wrong PINs and wiping stored data on the third, and the
 * two links that wipe data after a confirmation. Most tests begin with registeredAndRestarted,
 * which registers a holder through the real screens, sets a PIN and then launches the login
 * activity a second time so that it opens on the PIN-entry fragment. Results are read back from
 * Robolectric's shadow of the activity's started intents, from toasts and dialogs, and from
 * DataManager's stored keys. The second launch works only because the stored PIN carries over from
 * the first.
 */
package au.gov.brarero.abtc

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import au.gov.brarero.abtc.activities.HomePageActivity
import au.gov.brarero.abtc.activities.LoginActivity
import au.gov.brarero.abtc.data.DataManager
import au.gov.brarero.abtc.utilities.APECConstants.DataStorageKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LoginTest : AppTest() {

    /** Registers Olivia with PIN 2580 through the screens, then starts the app afresh. */
    private fun registeredAndRestarted(): LoginActivity {
        val first = launchLogin()
        registerOlivia(first)
        // The switch to the set-pin fragment is waited for, because typing the PIN any earlier
        // would target the registration screen.
        idleUntil { currentFragmentTag(first) == "set-pin" }
        first.findViewById<EditText>(R.id.inputNewPin).setText("2580")
        first.findViewById<EditText>(R.id.inputConfirmPin).setText("2580")
        first.findViewById<android.view.View>(R.id.buttonLogin).performClick()
        assertTrue(homeStarted(first))
        // The second launch finds the stored PIN, so it must open on enter-pin rather than
        // new-registration; this assertion stops every caller early if registration or PIN setup
        // silently failed.
        return launchLogin().also { assertEquals("enter-pin", currentFragmentTag(it)) }
    }

    private fun enterPin(activity: LoginActivity, pin: String) =
        activity.findViewById<EditText>(R.id.entryPinInput).setText(pin)

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call sees
     * only launches made since the last call, and null means nothing was started.
     */
    private fun homeStarted(activity: LoginActivity) =
        shadowOf(activity).nextStartedActivity?.component?.className == HomePageActivity::class.java.name

    /**
     * Only the presence of the PIN key is checked, not its value.
     */
    private fun pinStored() = DataManager.containsKey(DataStorageKey.USER_PIN.tagValue, app)

    /**
     * The links are ClickableSpans inside the text rather than separate views, so the span is
     * pulled out of the Spanned text and clicked directly; single() fails the test if there is no
     * span or more than one.
     */
    private fun clickLink(activity: LoginActivity, id: Int) {
        val view = activity.findViewById<TextView>(id)
        (view.text as Spanned).getSpans(0, view.text.length, ClickableSpan::class.java).single().onClick(view)
    }

    @Test
    fun startShowsRegistrationOrPinScreenAndTheRightPinOpensHome() {
        fun start(vararg extras: Pair<String, String>): LoginActivity {
            val intent = Intent(app, LoginActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
            return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        }
        // an alert needs both title and message
        assertEquals("new-registration", currentFragmentTag(start("alertTitle" to "Logged out")))
        assertNull(latestDialog())
        start("alertTitle" to "Logged out", "alertMessage" to "Your card was cancelled")
        val alert = latestDialog()!!
        assertTrue(alert.isShowing)
        // The dialog is read through AppCompat's alertTitle view, so it is an AppCompat alert.
        assertEquals("Logged out", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        assertEquals("Your card was cancelled", dialogMessage(alert))

        // Only setting the PIN text is needed to open home; no button is pressed.
        val activity = registeredAndRestarted()
        enterPin(activity, "2580")
        assertTrue(homeStarted(activity))
    }

    @Test
    fun wrongPinsCountDownAndTheThirdWipesTheData() {
        val activity = registeredAndRestarted()
        val incorrect = app.getString(R.string.incorrect_pin)
        fun wrongPin(on: LoginActivity): String {
            enterPin(on, "1111")
            assertFalse(homeStarted(on))
            // The main looper is advanced 300 ms before the latest toast is read, so that work the
            // screen posts after a wrong PIN has run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            return ShadowToast.getTextOfLatestToast()
        }
        // The toast is the incorrect_pin text followed by "!" and the attempts left: 2 after the
        // first wrong PIN, then "1 attempt" in the singular after the second.
        assertEquals("$incorrect! 2 attempts remaining", wrongPin(activity))
        // A wrong PIN also clears the input field.
        assertEquals("", activity.findViewById<EditText>(R.id.entryPinInput).text.toString())
        // the right PIN starts the count again
        enterPin(activity, "2580")
        assertTrue(homeStarted(activity))

        // A fresh launch counts from three again; the third wrong PIN shows no toast and instead
        // returns to registration with the limit dialog.
        val again = launchLogin()
        assertEquals("$incorrect! 2 attempts remaining", wrongPin(again))
        assertEquals("$incorrect! 1 attempt remaining", wrongPin(again))
        enterPin(again, "1111")
        idleUntil { currentFragmentTag(again) == "new-registration" }
        assertEquals(app.getString(R.string.login_limit_exceeded_message), dialogMessage(latestDialog()!!))
        assertFalse(pinStored())
        assertFalse(DataManager.containsKey(DataStorageKey.USER_CARD.tagValue, app))
    }

    @Test
    fun forgotPinAndForgetMeWipeTheDataOnlyOnceConfirmed() {
        // Each call registers anew, so both links start from stored data; the negative button
        // leaves the PIN in place, and only the positive button wipes the PIN and card and returns
        // to registration.
        fun confirm(link: Int, message: Int): LoginActivity {
            val activity = registeredAndRestarted()
            clickLink(activity, link)
            latestDialog()!!.run {
                assertEquals(app.getString(message), dialogMessage(this))
                getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            }
            // The cancelled dialog must be closed before the stored PIN is checked and the link is
            // clicked again.
            idleUntil { !latestDialog()!!.isShowing }
            assertTrue(pinStored())
            clickLink(activity, link)
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { currentFragmentTag(activity) == "new-registration" }
            assertFalse(pinStored())
            assertFalse(DataManager.containsKey(DataStorageKey.USER_CARD.tagValue, app))
            return activity
        }
        confirm(R.id.textForgotPin, R.string.confirm_pin_reset_message)
        // Only the forgot-PIN path is checked for a follow-up dialog after the wipe.
        assertEquals(app.getString(R.string.pin_reset_message), dialogMessage(latestDialog()!!))
        confirm(R.id.textForgetMe, R.string.confirm_clear_data_message)
    }
}
