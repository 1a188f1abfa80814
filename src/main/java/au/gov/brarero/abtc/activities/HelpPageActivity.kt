/*
 * Shows either the terms-and-conditions fragment or the FAQ fragment in one container. On first
 * creation the fragment is chosen from the launching intent's extras, and a menu dialog can swap
 * it later. Outside standalone mode the activity builds that dialog and observes the whole app's
 * lifecycle. Going to the background sets the view model's logoutRequired flag and cancels data
 * loading, and returning to the foreground then logs out and opens LoginActivity. In standalone
 * mode the toolbar offers only a close action, and no dialog or observer is created.
 */
package au.gov.brarero.abtc.activities

import android.app.Dialog
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProviders
import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.fragments.FrequentlyAskedQuestionsFragment
import au.gov.brarero.abtc.fragments.TermsConditionsFragment
import au.gov.brarero.abtc.utilities.APECConstants
import au.gov.brarero.abtc.viewmodels.HelpPageViewModel

/**
 * LifecycleObserver lets the annotated methods receive process-wide events once the activity
 * registers with ProcessLifecycleOwner, rather than this activity's own start and stop.
 */
class HelpPageActivity : AppCompatActivity(), LifecycleObserver {
    /**
     * Obtained through ViewModelProviders, so the same instance, and its logoutRequired flag,
     * survives configuration changes.
     */
    private lateinit var helpPageViewModel: HelpPageViewModel

    /**
     * Initialised only when isStandaloneMode is false, so every use must be covered by that flag
     * or by a menu that only exists outside standalone mode.
     */
    private lateinit var menuDialog: Dialog
    /**
     * getBoolean yields false when the key is absent, and the Elvis operator yields false when
     * there are no extras at all.
     */
    private var isStandaloneMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help_page)

        helpPageViewModel = ViewModelProviders.of(this).get(HelpPageViewModel::class.java)

        supportActionBar?.title = resources.getString(R.string.app_title)

        // After recreation the fragment manager restores the existing fragment, so replacing it
        // again would discard its state. A tag matching neither value leaves the container empty.
        if (savedInstanceState == null) {
            val tag = intent.extras?.getString("tagFragmentToDisplay")

            if (tag == APECConstants.HelpPageTypeTag.CONDITIONS.tagValue) {
                replaceFragment(TermsConditionsFragment.newInstance())
            } else if (tag == APECConstants.HelpPageTypeTag.FAQS.tagValue) {
                // A missing key becomes an empty string, the same value the menu's FAQ link
                // passes.
                val faqKey = intent.extras?.getString("faqKeyToExpand") ?: ""
                replaceFragment(FrequentlyAskedQuestionsFragment.newInstance(faqKey))
            }
        }

        // This is read again on every creation, including recreation, because the flag is not kept
        // in saved state.
        isStandaloneMode = intent.extras?.getBoolean("isStandaloneMode") ?: false
        if (!isStandaloneMode) {
            menuDialog = Dialog(this, R.style.DialogBackground)
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            menuDialog.setContentView(R.layout.menu_dialog)
            setMenuOptions(menuDialog)

            ProcessLifecycleOwner.get().lifecycle.addObserver(this) // Watch app foreground/background to force a logout
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (!isStandaloneMode) {
            // Unregistering stops the process lifecycle from calling back into a destroyed
            // activity, and dismissing avoids leaving the dialog window attached to it.
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            menuDialog.dismiss()
        }
    }

    /**
     * Passing true forces AppTheme's attributes over any conflicting ones already in the theme
     * returned by super.
     */
    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        theme.applyStyle(R.style.AppTheme, true)
        return theme
    }

    /**
     * addObserver replays events up to the current state, so this also runs right after
     * registration in onCreate. It acts only while logoutRequired is true, for example after
     * onMoveToBackground has set it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        Log.d("****", "In foreground")
        if (helpPageViewModel.logoutRequired) {
            Log.d("**", "Triggering kickout")
            kickOutToLogin()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        Log.d("****", "In background")
        // The flag lives in the view model, so the kickout still happens on the next ON_START if
        // the activity has been recreated in the meantime.
        helpPageViewModel.logoutRequired = true
        helpPageViewModel.cancelDataLoading()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)

        // The chosen menu decides which of the ids handled in onOptionsItemSelected can appear.
        if (isStandaloneMode) {
            menuInflater.inflate(R.menu.menu_standalone, menu)
        } else {
            menuInflater.inflate(R.menu.menu_main, menu)
        }

        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_hamburger -> {
                // menu_hamburger is handled here on the understanding that it comes from
                // menu_main, which is inflated only outside standalone mode, where menuDialog
                // exists.
                menuDialog.show()
                true
            }
            R.id.menu_standalone_close -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Every link dismisses the dialog before or while acting, so it never stays open over the new
     * content.
     */
    private fun setMenuOptions(menuDialog: Dialog) {
        menuDialog.findViewById<ImageView>(R.id.imageIconClose).setOnClickListener {
            menuDialog.dismiss()
        }

        menuDialog.findViewById<TextView>(R.id.linkCard).setOnClickListener {
            menuDialog.dismiss()
            // Finishing only this activity returns to whatever started it in the task.
            finish()
        }

        menuDialog.findViewById<TextView>(R.id.linkFaqs).setOnClickListener {
            // Choosing the fragment already shown just closes the dialog, so its current state is
            // kept.
            if (supportFragmentManager.findFragmentById(R.id.helpPageContainer) is FrequentlyAskedQuestionsFragment) {
                menuDialog.dismiss()
            } else {
                replaceFragment(FrequentlyAskedQuestionsFragment.newInstance(""))
                menuDialog.dismiss()
            }
        }

        menuDialog.findViewById<TextView>(R.id.linkTerms).setOnClickListener {
            if (supportFragmentManager.findFragmentById(R.id.helpPageContainer) is TermsConditionsFragment) {
                menuDialog.dismiss()
            } else {
                replaceFragment(TermsConditionsFragment.newInstance())
                menuDialog.dismiss()
            }
        }

        menuDialog.findViewById<TextView>(R.id.linkLogout).setOnClickListener {
            helpPageViewModel.logout()

            menuDialog.dismiss()

            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from
            // the login screen cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Finishing explicitly ensures the activity closes even when super's handling does not
        // finish it.
        finish()
    }

    /**
     * Performs the same logout and task reset as the menu's logout link, but without a dialog to
     * dismiss.
     */
    private fun kickOutToLogin() {
        helpPageViewModel.logout()

        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun replaceFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // With no back stack, Back exits the activity instead of restoring the previous fragment.
        fragmentTransaction.disallowAddToBackStack()
        fragmentTransaction.replace(R.id.helpPageContainer, fragment)
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        fragmentTransaction.commit()
    }
}
