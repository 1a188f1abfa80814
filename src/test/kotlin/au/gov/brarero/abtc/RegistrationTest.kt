package au.gov.brarero.abtc

import android.widget.EditText
import au.gov.brarero.abtc.activities.HomePageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegistrationTest : AppTest() {

    @Test
    fun registeringAFinalCardHolderSetsAPinAndOpensHome() {
        val activity = launchLogin()
        assertEquals("new-registration", currentFragmentTag(activity))
        registerOlivia(activity)
        idleUntil { currentFragmentTag(activity) == "set-pin" }

        activity.findViewById<EditText>(R.id.inputNewPin).setText("2580")
        activity.findViewById<EditText>(R.id.inputConfirmPin).setText("2580")
        activity.findViewById<android.view.View>(R.id.buttonLogin).performClick()
        assertEquals(HomePageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
