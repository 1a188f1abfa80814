/*
 * Drives the registration screen under Robolectric: a good registration followed by PIN setup,
 * per-field validation, the no-network case, each card-service answer other than a valid card, and
 * the PIN format rules. Input is entered through the inherited register helper, and each result is
 * read from the dialog, toast, field error or fragment tag left behind. The card service's address
 * comes from the abtc.cardservice.url system property, which one test redirects and then restores.
 * The first test also opens the raw shared-preferences file to show that nothing stored is
 * readable there.
 */
package au.gov.brarero.abtc

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import au.gov.brarero.abtc.activities.HomePageActivity
import au.gov.brarero.abtc.data.DataManager
import au.gov.brarero.abtc.data.SharedPreferencesProvider
import au.gov.brarero.abtc.start.Phone
import au.gov.brarero.abtc.utilities.APECConstants.DataStorageKey
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RegistrationTest : AppTest() {

    @Test
    fun registeringAFinalCardHolderSetsAPinAndOpensHome() {
        val activity = launchLogin()
        assertEquals("new-registration", currentFragmentTag(activity))
        // the picker fills dd-MM-yyyy; the holder is found only if it goes out as yyyy-MM-dd
        val dob = activity.findViewById<TextInputLayout>(R.id.inputDateOfBirthContainer).editText!!
        // Clicking the date field opens a DatePickerDialog, which is then taken as the latest
        // dialog.
        dob.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months count from zero, so 2 is March and the field reads 12-03-1984.
            updateDate(1984, 2, 12)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The field fills only after the dialog's click has been handled, so the test waits for
        // it.
        idleUntil { dob.text.isNotEmpty() }
        assertEquals("12-03-1984", dob.text.toString())
        // The passport and application id are given in lower case here and still lead to set-pin.
        register(activity, "Olivia.Tran@example.com", "pa4821937", dob.text.toString(), "abtc20240183")
        idleUntil { currentFragmentTag(activity) == "set-pin" }

        activity.findViewById<EditText>(R.id.inputNewPin).setText("2580")
        activity.findViewById<EditText>(R.id.inputConfirmPin).setText("2580")
        activity.findViewById<View>(R.id.buttonLogin).performClick()
        assertEquals(HomePageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // card, photo and signature are stored, and nothing is readable in the raw file
        assertEquals("Tran", DataManager.getCardData(app)?.lastName)
        for (image in listOf(DataStorageKey.CARD_PHOTO, DataStorageKey.CARD_SIGNATURE))
            assertFalse(runBlocking { DataManager.retrieveImageString(image, app) }.isNullOrBlank())
        // Plain getSharedPreferences returns the keys and values as they sit in the file, before
        // any decryption.
        val raw = app.getSharedPreferences("APEC_Preferences", Context.MODE_PRIVATE).all
        for ((key, value) in raw) {
            // No key or value may contain the first name, the lower-case e-mail address or even
            // the PIN's key name.
            for (plain in listOf("Olivia", "olivia.tran@example.com", DataStorageKey.USER_PIN.tagValue))
                assertFalse("$key holds $plain", key.contains(plain) || value.toString().contains(plain))
            assertNotEquals("2580", value)
        }
        // under the preferences' own encryption the PIN is encrypted again
        val pinEntry = SharedPreferencesProvider().getString(DataStorageKey.USER_PIN.tagValue, null)
        // The PIN key name never appeared in the raw file, yet the provider finds an entry under
        // it, so the key names are encrypted as well as the values.
        assertTrue(pinEntry != null && pinEntry != "2580")
    }

    @Test
    fun fieldErrorsAndNoNetworkSendNoRequest() {
        val activity = launchLogin()
        // Gives null when the layout shows no error.
        fun error(id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()
        val checkboxError = activity.findViewById<TextView>(R.id.textCheckboxError)

        // Every field is left blank, the passport holds only a space and the conditions box is
        // unticked; each field reports "required", so a whitespace-only value counts as empty.
        register(activity, "", " ", "", "", tickConditions = false)
        assertEquals(app.getString(R.string.email_required), error(R.id.inputEmailContainer))
        assertEquals(app.getString(R.string.passport_number_required), error(R.id.inputPassportNumberContainer))
        assertEquals(app.getString(R.string.date_of_birth_required), error(R.id.inputDateOfBirthContainer))
        assertEquals(app.getString(R.string.application_id_required), error(R.id.inputApplicationIdContainer))
        assertEquals(View.VISIBLE, checkboxError.visibility)

        // This address has no part after "example", so it fails only the format check; the other
        // errors clear and the checkbox error is hidden again.
        register(activity, "olivia.tran@example", "pa4821937", "12-03-1984", "abtc20240183")
        assertEquals(app.getString(R.string.valid_email_required), error(R.id.inputEmailContainer))
        assertNull(error(R.id.inputPassportNumberContainer))
        assertEquals(View.GONE, checkboxError.visibility)

        // With the phone marked offline, a valid registration produces only the no_internet toast.
        Phone.setOnline(false)
        registerOlivia(activity)
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())

        // The condition is already true, so the checks that follow show no request began: the
        // progress overlay stays hidden, no dialog appears and the screen remains on registration.
        idleUntil { true }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarLayout).visibility)
        assertNull(latestDialog())
        assertEquals("new-registration", currentFragmentTag(activity))
    }

    @Test
    fun cardServiceOutcomesOtherThanAValidCardEndInDialogs() {
        val activity = launchLogin()
        // Waits for a showing dialog that is not the one seen before, so each case reads its own
        // message, then dismisses it so the next case's dialog is a new one.
        fun outcome(email: String, passport: String, dob: String, applicationId: String): String {
            val before = latestDialog()
            register(activity, email, passport, dob, applicationId)
            idleUntil { latestDialog().let { it != null && it !== before && it.isShowing } }
            assertEquals("new-registration", currentFragmentTag(activity))
            return latestDialog()!!.also { it.dismiss() }.let(::dialogMessage)
        }
        val noLongerValid = app.getString(R.string.card_no_longer_valid_message)
        val noValidCard = app.getString(R.string.no_valid_card)
        // Two holders give card_no_longer_valid_message and a third gives
        // unknown_card_status_message; in every case the screen stays on registration.
        assertEquals(noLongerValid, outcome("grace.whitfield@example.com", "PC1094475", "25-07-1968", "ABTC20180377"))
        assertEquals(noLongerValid, outcome("daniel.okafor@example.com", "PD5528013", "17-01-1990", "ABTC20230512"))
        assertEquals(app.getString(R.string.unknown_card_status_message),
            outcome("sophie.lambert@example.com", "PE2267391", "09-05-1986", "ABTC20240766"))
        // no card ([]) and no such holder (500 naming status 412)
        assertEquals(noValidCard, outcome("thomas.nguyen@example.com", "PF8841520", "30-12-1995", "ABTC20250288"))
        assertEquals(noValidCard, outcome("olivia.tran@example.com", "PA4821937", "12-03-1984", "ABTC99999999"))
        // a date of birth in another form than the picker's is sent empty, and matches no holder
        assertEquals(noValidCard, outcome("olivia.tran@example.com", "PA4821937", "12/03/1984", "ABTC20240183"))

        // Port 1 on localhost makes the connection fail, and the dialog then shows the
        // fatal_error_with_request text, a colon and the connection_failed text.
        val serviceUrl = System.getProperty("abtc.cardservice.url")
        System.setProperty("abtc.cardservice.url", "https://localhost:1/v1/admincardforholder")
        try {
            assertEquals("${app.getString(R.string.fatal_error_with_request)}: ${app.getString(R.string.connection_failed)}",
                outcome("olivia.tran@example.com", "PA4821937", "12-03-1984", "ABTC20240183"))
        } finally {
            // Restored in finally, so later tests use the original address even if the assertion
            // fails.
            System.setProperty("abtc.cardservice.url", serviceUrl)
        }
    }

    @Test
    fun setPinRejectsBlankMismatchedAndMalformedPins() {
        val activity = launchLogin()
        // an interim card may also set a PIN
        register(activity, "rahul.mehta@example.com", "PB7350286", "02-11-1979", "ABTC20250941")
        idleUntil { currentFragmentTag(activity) == "set-pin" }
        // The helper fills both PIN fields, presses the button and returns the text of the dialog
        // that appears, dismissing it first.
        fun setPin(pin: String, confirm: String): String {
            activity.findViewById<EditText>(R.id.inputNewPin).setText(pin)
            activity.findViewById<EditText>(R.id.inputConfirmPin).setText(confirm)
            activity.findViewById<View>(R.id.buttonLogin).performClick()
            return latestDialog()!!.also { assertTrue(it.isShowing); it.dismiss() }.let(::dialogMessage)
        }
        // A confirmation of one space counts as blank, differing values give enter_same_value, and
        // either three digits or a letter give enter_valid_pin.
        assertEquals(app.getString(R.string.enter_values_both_fields), setPin("1234", " "))
        assertEquals(app.getString(R.string.enter_same_value), setPin("1234", "1243"))
        assertEquals(app.getString(R.string.enter_valid_pin), setPin("123", "123"))
        assertEquals(app.getString(R.string.enter_valid_pin), setPin("12a4", "12a4"))
        // No rejected PIN opens home or stores a PIN.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(DataManager.containsKey(DataStorageKey.USER_PIN.tagValue, app))
    }
}
