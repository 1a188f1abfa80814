/*
 * Runs the login flow: on first creation it shows a PIN entry screen if a PIN exists, or otherwise
 * a registration form, and swaps fragments in one container as the user moves on. Registration
 * details pass a connectivity check and go to the view model's verifyUserDetails, whose callback
 * routes on the result: an interim or final card leads to the set-PIN screen, and any other
 * outcome leads to a dialog. A valid new or entered PIN calls the view model's login hook and then
 * opens HomePageActivity as a fresh task. The activity observes the process lifecycle so it can
 * cancel loading when the app goes to the background. At creation it also fetches notifications
 * and FAQ from remote config, parses them into shared lists, and keeps the raw JSON in preferences
 * as a fallback.
 */
package au.gov.brarero.abtc.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProviders
import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.enums.APECCardStatus
import au.gov.brarero.abtc.enums.APIRequestResult
import au.gov.brarero.abtc.enums.PinValidationResult
import au.gov.brarero.abtc.fragments.EnterPinFragment
import au.gov.brarero.abtc.fragments.NewRegistrationFragment
import au.gov.brarero.abtc.fragments.SetPinFragment
import au.gov.brarero.abtc.services.AbtcFirebaseRemoteConfig
import au.gov.brarero.abtc.services.REMOTE_CONFIG_FAQ_PREFS
import au.gov.brarero.abtc.services.REMOTE_CONFIG_NOTIFICATIONS_PREFS
import au.gov.brarero.abtc.services.model.AbtcFaq
import au.gov.brarero.abtc.services.model.AbtcFaqList
import au.gov.brarero.abtc.services.model.AbtcHomePageNotification
import au.gov.brarero.abtc.services.model.AbtcNotificationList
import au.gov.brarero.abtc.utilities.APECErrorMessageLookup
import au.gov.brarero.abtc.viewmodels.LoginViewModel
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import org.json.JSONArray
import java.util.Locale

/**
 * Implements the three fragment listener interfaces so the login fragments can call back into this
 * activity. It also implements LifecycleObserver so the process-wide ON_STOP event reaches
 * onMoveToBackground.
 */
class LoginActivity : AppCompatActivity(), NewRegistrationFragment.OnFragmentInteractionListener,
    SetPinFragment.OnFragmentInteractionListener, EnterPinFragment.OnFragmentInteractionListener,
    LifecycleObserver {

    /**
     * Assigned in onCreate before anything else uses it; the lifecycle callback and every fragment
     * callback rely on onCreate having run first.
     */
    private lateinit var loginViewModel: LoginViewModel
    private val TAG = "LoginActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the layout inflates
        // with AppTheme rather than the manifest theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()

        // The ViewModel is scoped to this activity, so the same instance and its cached state
        // survive a screen rotation.
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)

        // Observer for when app is closed or minimised
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Set toolbar title
        supportActionBar?.setTitle(resources.getString(R.string.app_title))

        // Cancel any data loading
        loginViewModel.cancelDataLoading()

        // Launch the appropriate starting screen if not a screen rotation or returning from another
        // activity
        if (savedInstanceState == null) {
            // With an existing PIN the user goes to PIN entry; without one, cached data is dropped
            // and the registration form is shown. Neither screen goes on the back stack, so
            // pressing back from it finishes the activity.
            if (loginViewModel.hasExistingPin()) {
                replaceFragment(EnterPinFragment.newInstance(), "enter-pin", false)
            } else {
                loginViewModel.clearCachedData()
                replaceFragment(
                    NewRegistrationFragment.newInstance(),
                    "new-registration",
                    false
                )
            }

            // Check if a message needs to be displayed
            val alertTitle = intent.getStringExtra("alertTitle")
            // The dialog appears only when both the alertTitle and alertMessage extras are
            // present; a title without a message shows nothing. Because the dialog is not
            // cancelable, only OK dismisses it.
            if (alertTitle != null) {
                val alertMessage = intent.getStringExtra("alertMessage")
                if (alertMessage != null) {

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setCancelable(false)
                        .setNeutralButton(resources.getString(R.string.ok), null)

                    builder.show()
                }
            }

        }



        // start AppCenter
        AppCenter.start(application, "<APP_CENTER_APP_SECRET>",
            Analytics::class.java, Crashes::class.java)


        // get notifications and FAQ through remote config
        getNotificationsAndFaqViaRemoteConfig()
    }

    /**
     * Called when the app moves to the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground(){
        // ProcessLifecycleOwner sends ON_STOP when the whole app leaves the foreground, a short
        // delay after its last activity stops. It does not fire each time this single activity
        // stops.
        Log.d("****", "In background")
        // Loading is cancelled and the overlay hidden together, because hiding the overlay also
        // restores touch input through setLoadingProgressBarVisibility.
        loginViewModel.cancelDataLoading()
        // hide the loading progress bar
        setLoadingProgressBarVisibility(View.GONE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The process lifecycle outlives this activity. Without removing the observer, the process
        // owner would keep a reference to the destroyed activity and would still call
        // onMoveToBackground on it.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        // hide the loading progress bar
        setLoadingProgressBarVisibility(View.GONE)
    }





    /**
     * Starts HomePageActivity
     */
    private fun onLoginSuccess() {
        val homePageIntent = Intent(this, HomePageActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the current task before starting the home
        // page, so pressing back there cannot return to the login screens.
        homePageIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homePageIntent)
    }

    /**
     * Clears all cached data when going back from the registration or set PIN screen.
     */
    override fun onBackPressed() {
        // super runs first, and it pops the back stack immediately (or finishes the activity). The
        // lookup below therefore sees the fragment that is now showing. For example, pressing back
        // from SetPin reveals NewRegistration, which then matches and clears the cache.
        super.onBackPressed()

        val currentFragment = supportFragmentManager.findFragmentById(R.id.loginActivityContainer)
        if (currentFragment is NewRegistrationFragment) {
            loginViewModel.clearCachedData()
        } else if (currentFragment is SetPinFragment) {
            loginViewModel.clearCachedData()
        }

    }

    /**
     * AppTheme is re-applied with force=true whenever the theme is requested, so its attributes
     * override those of any theme already set.
     */
    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        theme.applyStyle(R.style.AppTheme, true)
        return theme
    }

    /**
     * Controls the visibility of progress bar
     * @param visibility An integer constant for the visibility setting for the progress bar
     */
    private fun setLoadingProgressBarVisibility(visibility: Int) {
        // If the layout has no progressBarLayout, the method does nothing, and the touch flag is
        // left as it was.
        val progressLayout = findViewById<RelativeLayout>(R.id.progressBarLayout)
        if (progressLayout != null) {
            // Brought to the front so the overlay draws above the fragment container.
            progressLayout.bringToFront()

            // VISIBLE shows the overlay and makes the window ignore touches. INVISIBLE or GONE
            // apply as given, and any other integer is treated as GONE. Every path except VISIBLE
            // clears FLAG_NOT_TOUCHABLE, so hiding the overlay always unlocks the screen again.
            when (visibility) {
                View.VISIBLE -> {
                    progressLayout.visibility = visibility
                    // set flag to stop user interaction
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
                }
                View.INVISIBLE, View.GONE -> {
                    progressLayout.visibility = visibility
                    // clear flag to allow user interaction
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
                else -> {
                    progressLayout.visibility = View.GONE
                    // clear flag to allow user interaction
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            }
        }

    }

    /**
     * Replaces the fragment shown in the login container, optionally adding it to the back stack
     */
    private fun replaceFragment(fragment: Fragment, tag: String, shouldAddToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction()
        if (!shouldAddToBackStack) {
            // When the fragment is kept off the back stack, back from it falls through to
            // finishing the activity, as with the first screen and the screens shown after a
            // reset.
            transaction.disallowAddToBackStack()
        } else {
            // The back stack entry is named with the fragment's toString, so pressing back undoes
            // this replace and brings back the previous fragment.
            transaction.addToBackStack(fragment.toString())
        }
        // The tag lets the fragment manager find the fragment later by name, for example
        // "set-pin".
        transaction.replace(R.id.loginActivityContainer, fragment, tag)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        // commitAllowingStateLoss lets the replace go through even after onSaveInstanceState, for
        // example when an API callback arrives while the app is in the background. Plain commit
        // would throw in that case; here the transaction may simply be absent if the state is
        // later restored.
        transaction.commitAllowingStateLoss()
    }


    // *********************************************************************
    // NewRegistrationFragment.OnFragmentInteractionListener Overrides
    // *********************************************************************
    /**
     * Checks connectivity and retrieves user's information if connectivity is present
     * @param email The user's email address
     * @param passportNumber The user's passport number
     * @param dateOfBirth The user's date of birth
     * @param applicationId The APEC application ID of the user
     */
    override fun onNextButtonPressed(
        email: String,
        passportNumber: String,
        dateOfBirth: String,
        applicationId: String
    ) {
        // Clear any cached data since a new one is being entered
        loginViewModel.clearCachedData()

        // Close keyboard
        val layout =
            findViewById<ConstraintLayout>(R.id.loginActivityContainer)
        // Focus moves to the container first, so whatever view holds focus afterwards supplies the
        // window token used to hide the keyboard.
        layout.requestFocus()
        Log.i("T", "closing keyboard...")
        val imm =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // hideSoftInputFromWindow needs a token from the window that owns the keyboard, which is
        // taken from the currently focused view.
        imm.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)

        // check for network availability
        Log.d("**", "Checking network availability")

        // The device counts as connected when the active network reports Ethernet, Wi-Fi, VPN or
        // cellular transport. With no active network, getNetworkCapabilities returns null and the
        // toast branch runs.
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // The overlay is shown only inside this branch, so the offline path never locks the
        // screen.
        if (networkCapabilities != null &&
            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    )
        ){
            // call to display the loading progress bar
            setLoadingProgressBarVisibility(View.VISIBLE)

            // Set a lambda that is used to process any response returned from the API request
            loginViewModel.verifyUserDetails(
                email,
                passportNumber,
                dateOfBirth,
                applicationId) {

                // Hide loading progress bar
                setLoadingProgressBarVisibility(View.GONE)

                // The callback runs after the overlay has been hidden and routes on the kind of
                // result. Only Success moves the user on; NotFound and Error each end in a dialog
                // on the registration screen.
                when(it) {
                    is APIRequestResult.Success -> {
                        // The status is lowercased with the English locale so that matching the
                        // label does not depend on the device locale; under Turkish rules, for
                        // instance, "I" would become a dotless i.
                        val apecCardStatus =
                            loginViewModel.retrieveCardStatus().lowercase(Locale.ENGLISH)
                        val cardStatus = APECCardStatus.getStatusForLabel(apecCardStatus)
                        // Example: "FINAL" becomes "final", maps to FINAL, and SetPin is pushed
                        // onto the back stack, so back returns to the filled-in registration form.
                        if (cardStatus == APECCardStatus.INTERIM || cardStatus == APECCardStatus.FINAL) {
                            val setPinFragment = SetPinFragment.newInstance()
                            replaceFragment(setPinFragment, "set-pin", true)
                        } else {
                            val builder = AlertDialog.Builder(this).setNeutralButton(
                                resources.getString(R.string.ok),
                                null
                            )
                            // Expired and cancelled cards share the no-longer-valid message. Any
                            // other status, including a label the enum does not recognise, gets
                            // the unknown-status dialog.
                            if (cardStatus == APECCardStatus.EXPIRED || cardStatus == APECCardStatus.CANCELLED){
                                builder.setTitle(resources.getString(R.string.card_no_longer_valid_title))
                                builder.setMessage(resources.getString(R.string.card_no_longer_valid_message))
                            }
                            else{
                                builder.setTitle(resources.getString(R.string.unknown_card_status_title))
                                builder.setMessage(resources.getString(R.string.unknown_card_status_message))
                            }
                            builder.show()
                        }
                    }
                    is APIRequestResult.NotFound -> {

                        // NotFound is reported as no valid card, with no further detail from the
                        // response.
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(resources.getString(R.string.error_retrieving_details))
                            .setMessage(resources.getString(R.string.no_valid_card))
                            .setNeutralButton(
                                resources.getString(R.string.ok), null
                            )
                        builder.show()
                    }
                    is APIRequestResult.Error -> {

                        // The error message starts with the fatal-error text followed by ": ". The
                        // detail is then chosen in order: the response message, else the status
                        // code, else the exception's message, else the exception itself.
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(resources.getString(R.string.error_retrieving_details))
                        // Create variable for message to be builder
                        var message: String = String.format(
                            "%s: ", resources.getString(
                                R.string.fatal_error_with_request
                            )
                        )
                        // A non-blank server message is passed through APECErrorMessageLookup, and
                        // the string resource it returns is appended to the prefix.
                        if (!it.message.isNullOrBlank()) {
                            // Set the message to a friendly translation retrieved from
                            // APECErrorMessageLookup
                            message += resources.getString(
                                APECErrorMessageLookup.getFriendlyMessageForError(receivedMessage = it.message)
                            )
                            builder.setMessage(message)

                        } else if (it.code != null) {
                            // Set the message to a friendly translation retrieved from
                            // APECErrorMessageLookup
                            val messageTemplate = resources.getString(
                                APECErrorMessageLookup.getFriendlyMessageForStatusCode(
                                    statusCode = it.code
                                )
                            )
                            // The status code is passed as the only format argument to the
                            // template that the lookup picked for that code.
                            message += String.format(
                                messageTemplate,
                                it.code
                            )
                            builder.setMessage(message)

                        } else if (it.exception != null) {
                            // Attempt to convert to friendly message, otherwise pass exception
                            // information

                            if (it.exception.message != null) {
                                // An exception message goes through the same lookup as a server
                                // message, so both produce the same friendly text.
                                builder.setMessage(
                                    message + resources.getString(
                                        APECErrorMessageLookup.getFriendlyMessageForError(
                                            receivedMessage = it.exception.message!!
                                        )
                                    )
                                )
                            } else {
                                val unexpectedErrorString =
                                    resources.getString(R.string.unexpected_error)
                                // When the exception has no message, its toString is shown in
                                // brackets after the unexpected-error text, giving "prefix:
                                // unexpected (exception)".
                                message += String.format(
                                    "%s (%s)",
                                    unexpectedErrorString,
                                    it.exception
                                )
                                builder.setMessage(message)
                            }

                        } else {
                            // With no message, no code and no exception, only the unexpected-error
                            // text is shown, without the fatal-error prefix.
                            builder.setMessage(
                                resources.getString(R.string.unexpected_error)
                            )
                        }

                        // The OK button is added after all branches, so every error dialog gets
                        // it.
                        builder.setNeutralButton(resources.getString(R.string.ok), null)
                        builder.show()
                    }

                }

            }

        } else {
            // not connected
            Toast.makeText(this, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()

        }





    }


    // *********************************************************************
    // SetPinFragment.OnFragmentInteractionListener Overrides
    // *********************************************************************
    override fun onLoginButtonPressed() {

        // Get the PINs entered by the user
        val inputNewPin = findViewById<EditText>(R.id.inputNewPin).text.toString()
        // Both PIN fields are looked up through the activity's view hierarchy, so they must be on
        // screen when the button fires.
        val inputConfirmPin = findViewById<EditText>(R.id.inputConfirmPin).text.toString()

        // Check to see if the input not blank
        var inputsNotBlank = true
        // If either field is blank, setNewPin is never called, and the both-fields dialog below is
        // shown instead.
        if (inputNewPin.isBlank() || inputConfirmPin.isBlank()) {
            inputsNotBlank = false
        }

        if (inputsNotBlank) {
            // Send the PIN data to the view model to test whether or not it is valid
            when (loginViewModel.setNewPin(inputNewPin, inputConfirmPin)) {
                // The view model's login hook runs before HomePageActivity is started, so its work
                // finishes while this activity is still in front.
                PinValidationResult.VALID -> {
                    loginViewModel.onLoginFromNewRegistration()
                    onLoginSuccess()
                }
                // The two entries differ, so a dialog asks for the same value in both fields.
                PinValidationResult.NONMATCHING -> {
                    AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.invalid_pin))
                        .setMessage(resources.getString(R.string.enter_same_value))
                        .setNeutralButton(resources.getString(R.string.ok), null).show()
                }
                // INVALID covers PINs that the view model rejects even though both fields match.
                PinValidationResult.INVALID -> {
                    AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.invalid_pin))
                        .setMessage(resources.getString(R.string.enter_valid_pin))
                        .setNeutralButton(resources.getString(R.string.ok), null).show()
                }
            }
        } else {
            AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.invalid_pin))
                .setMessage(resources.getString(R.string.enter_values_both_fields))
                .setNeutralButton(resources.getString(R.string.ok), null)
                .show()
        }


    }


    // **************************************************************
    // EnterPinFragment.OnFragmentInteractionListener Overrides
    // **************************************************************
    override fun onPinEntered(pin: CharSequence): Boolean {

        // true is returned only here, after a correct PIN has started the home page.
        if (loginViewModel.verifyPin(pin.toString())) {
            loginViewModel.onLoginWithPin()
            onLoginSuccess()
            return true
        } else {
            // Check if the failed login attempt limit has been reached
            if (loginViewModel.hasExceededLoginAttemptLimit()) {
                // Once the attempt limit is reached, the cached data is cleared and the
                // registration form replaces PIN entry without a back stack entry. The user must
                // then register again, and the dialog explains why.
                loginViewModel.clearCachedData()
                replaceFragment(
                    NewRegistrationFragment.newInstance(),
                    "new-registration",
                    false
                )
                val builder = AlertDialog.Builder(this)
                builder.setTitle(resources.getString(R.string.login_limit_exceeded_title))
                builder.setMessage(resources.getString(R.string.login_limit_exceeded_message))
                builder.setNeutralButton(resources.getString(R.string.ok), null)
                builder.show()

            } else {
                // Assume login failed
                val attemptsRemaining = loginViewModel.getAttemptsRemaining()

                // "%s! %s" joins the incorrect-PIN text and a plural string chosen by
                // attemptsRemaining. For example, a count of 1 selects the "one" quantity in
                // English, and the count also fills the plural's format argument.
                val message = String.format(
                    "%s! %s",
                    resources.getString(R.string.incorrect_pin),
                    resources.getQuantityString(
                        R.plurals.attempts_remaining,
                        attemptsRemaining,
                        attemptsRemaining
                    )
                )
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                return false
            }
        }

        // Reached only after the limit-exceeded branch, so that case also reports false to the
        // fragment.
        return false
    }


    /**
     * A two-step reset: Cancel leaves everything as it is, and Proceed wipes the data and returns
     * to registration.
     */
    override fun onForgotPinClicked() {
        // Show warning that the PIN can be reset but requires user to enter details again
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.confirm_pin_reset_title))
            .setMessage(resources.getString(R.string.confirm_pin_reset_message))
            .setNegativeButton(resources.getString(R.string.cancel), null)
            .setPositiveButton(
                resources.getString(R.string.proceed),
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // The cache is cleared before the registration form is shown, so the new form
                    // starts without the old details; a second dialog then confirms the reset.
                    loginViewModel.clearCachedData()
                    replaceFragment(
                        NewRegistrationFragment.newInstance(),
                        "new-registration",
                        false
                    )
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(resources.getString(R.string.pin_reset_title))
                        .setMessage(resources.getString(R.string.pin_reset_message))
                        .setNeutralButton(
                            resources.getString(R.string.ok),
                            null
                        )
                    builder.show()
                }).show()
    }

    /**
     * Works like the forgot-PIN flow after confirmation but shows no follow-up dialog.
     */
    override fun onForgetMeClicked() {
        // Show warning that user information will be discarded
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.confirm_clear_data_title))
            .setMessage(resources.getString(R.string.confirm_clear_data_message))
            .setNegativeButton(resources.getString(R.string.cancel), null)
            .setPositiveButton(
                resources.getString(R.string.proceed),
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    loginViewModel.clearCachedData()
                    replaceFragment(
                        NewRegistrationFragment.newInstance(),
                        "new-registration",
                        false
                    )
                }).show()
    }

    /**
     * A new AbtcFirebaseRemoteConfig is created on each call. The fetch is asynchronous, so the
     * "Completed" log line runs before any results arrive.
     */
    private fun getNotificationsAndFaqViaRemoteConfig() {
        Log.d(TAG,"Started Remote config setup")
        val abtcRemoteConfig = AbtcFirebaseRemoteConfig()
        Log.d(TAG,"Created remote config object")
        fetchAndActivate(abtcRemoteConfig.remoteConfig)
        Log.d(TAG,"Completed fetch and activate")
    }

    private fun fetchAndActivate(remoteConfig: FirebaseRemoteConfig) {
        // getPreferences gives this activity's private preferences file, named after the activity
        // class. These preferences hold the last raw notification and FAQ JSON.
        val sharedPref = getPreferences(Context.MODE_PRIVATE)

        // An activity-scoped listener is removed when the activity stops, so results that arrive
        // after that are not handled here.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) {
            val notificationMessage: String?
            val faq: String?
            if (it.isSuccessful) {
                // On success, both values come from the activated config; getString returns an
                // empty string for a key that has no value.
                notificationMessage = remoteConfig.getString(AbtcFirebaseRemoteConfig.NOTIFICATION_KEY)
                faq = remoteConfig.getString(AbtcFirebaseRemoteConfig.FAQ_KEY)
                Log.d("COMPLETE REMOTE CONFIG:", "NOTIFICATIONS: $notificationMessage  ")
                Log.d("COMPLETE REMOTE CONFIG:", "FAQ: $faq  ")
            }
            else {
                // fall back to the values cached from the last successful fetch
                notificationMessage = sharedPref.getString(REMOTE_CONFIG_NOTIFICATIONS_PREFS,"")
                // On failure, the values last saved in preferences are used, defaulting to an
                // empty string if nothing was saved.
                faq = sharedPref.getString(REMOTE_CONFIG_FAQ_PREFS,"")
                Log.d("USE REMOTE CONFIG CACHE", "notifications: ")
                Log.d("USE REMOTE CONFIG CACHE", "faq ")
            }
            // parse notification data and add to a list
            if (!notificationMessage.isNullOrBlank()) {
                // A list is cleared only when fresh non-blank data is available, so blank data
                // leaves the previous contents in place.
                AbtcNotificationList.clearList()
                val jArray = JSONArray(notificationMessage)
                for (i in 0 until jArray.length()) {
                    try {
                        // Each array element is read as a string (an object element yields its
                        // JSON text) and parsed by Gson. An element that fails to parse is skipped
                        // while the others are still added.
                        val notification = Gson().fromJson(jArray.getString(i), AbtcHomePageNotification::class.java)
                        AbtcNotificationList.addNotificationToList(notification)
                    } catch (e: Exception) {
                    }

                }
            }

            // parse faq data and add to list
            if (!faq.isNullOrBlank()) {
                // The FAQ list follows the same clear-then-parse pattern as the notifications,
                // using its own JSON array.
                AbtcFaqList.clearList()
                val jArray = JSONArray(faq)
                for (i in 0 until jArray.length()) {
                    try {
                        val newFaq = Gson().fromJson(jArray.getString(i), AbtcFaq::class.java)
                        AbtcFaqList.addFaqToList(newFaq)
                    } catch (e: Exception) {
                    }

                }
            }

            // save to shared prefs
            sharedPref.edit().putString(REMOTE_CONFIG_FAQ_PREFS, faq).apply()
            // Both values are written back on every completion, so on the failure path the cached
            // values are rewritten unchanged. An empty value from a successful fetch replaces the
            // cached one.
            sharedPref.edit().putString(REMOTE_CONFIG_NOTIFICATIONS_PREFS, notificationMessage).apply()

        }
    }


}
