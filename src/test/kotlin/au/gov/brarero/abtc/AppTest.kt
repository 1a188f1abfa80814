package au.gov.brarero.abtc

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import au.gov.brarero.abtc.activities.LoginActivity
import au.gov.brarero.abtc.data.DataManager
import au.gov.brarero.abtc.services.model.AbtcFaqList
import au.gov.brarero.abtc.services.model.AbtcNotificationList
import au.gov.brarero.abtc.start.Phone
import com.google.android.material.textfield.TextInputLayout
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the tests: a phone with the stand-ins, the app's process-wide state fresh as on a new
 * start, and the steps a user takes.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshStart() {
        Phone.setUp()
        System.clearProperty("abtc.remoteconfig.file")
        DataManager.applicationContext = null
        // androidx keeps the first test's Application in a static; a new start has none
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        DataManager.logout()
        AbtcNotificationList.clearList()
        AbtcFaqList.clearList()
    }

    /** Runs the main looper until [done] holds, while the card service and tasks answer. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun launchLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Fills the registration screen and presses Proceed. */
    fun register(activity: Activity, email: String, passport: String, dateOfBirth: String, applicationId: String,
                 tickConditions: Boolean = true) {
        fun field(id: Int, text: String) = activity.findViewById<TextInputLayout>(id).editText!!.setText(text)
        field(R.id.inputEmailContainer, email)
        field(R.id.inputPassportNumberContainer, passport)
        field(R.id.inputDateOfBirthContainer, dateOfBirth)
        field(R.id.inputApplicationIdContainer, applicationId)
        activity.findViewById<android.widget.CheckBox>(R.id.checkboxConditionsOfUse).isChecked = tickConditions
        // Robolectric reports only the focus it is told of; on a phone the app's requestFocus on
        // the container makes it the current focus, which onNextButtonPressed reads
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.loginActivityContainer))
        activity.findViewById<android.view.View>(R.id.buttonNext).performClick()
    }

    fun registerOlivia(activity: Activity) =
        register(activity, "Olivia.Tran@example.com", "pa4821937", "12-03-1984", "abtc20240183")

    fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun dialogMessage(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()

    fun currentFragmentTag(activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.loginActivityContainer)?.tag
}
