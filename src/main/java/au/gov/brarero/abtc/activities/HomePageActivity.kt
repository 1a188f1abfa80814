/*
 * Shows the signed-in holder's home screen and, on request, a full-screen card dialog. The
 * dialog's fields and its three 30-character machine-readable lines are built from the view
 * model's card details. A process-wide lifecycle observer flags a logout whenever the app goes to
 * the background, then sends the user to a cleared login task on return; back, menu logout and
 * data-wipe requests take the same route. While the card dialog is visible, accelerometer and
 * magnetic readings become pitch and roll offsets for a holographic overlay panel.
 * formatNamesForMrz and truncateNameToSize fit the names into the third line.
 */
package au.gov.brarero.abtc.activities

import android.app.Dialog
import android.content.Intent
import android.content.res.Resources
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProviders

import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.additions.exceptions.UntruncatableNameException
import au.gov.brarero.abtc.data.APECCountryLookup
import au.gov.brarero.abtc.fragments.CardDetailsFragment
import au.gov.brarero.abtc.utilities.APECConstants
import au.gov.brarero.abtc.utilities.MRZCalculator
import au.gov.brarero.abtc.utilities.MRZCharacterSet
import au.gov.brarero.abtc.viewmodels.CardDetailsViewModel
import au.gov.brarero.abtc.views.HolographicImageView
import au.gov.brarero.abtc.views.HolographicPanelSurfaceView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Serves as the fragment's listener for the view-card and data-wipe callbacks, observes the
 * process lifecycle, and receives its own sensor events.
 */
class HomePageActivity : AppCompatActivity(),
    CardDetailsFragment.OnFragmentInteractionListener,
    LifecycleObserver, SensorEventListener {

    /*
     * Variables
     */
    private val cardDetailsViewModel: CardDetailsViewModel by lazy {
        // ViewModelProviders.of(this) scopes the view model to this activity, so it survives
        // configuration changes; lazy defers creation until first use.
        ViewModelProviders.of(this).get(CardDetailsViewModel::class.java)
    }

    /**
     * Built once in onCreate and reused for every hamburger tap; onOptionsItemSelected relies on
     * it being initialized.
     */
    private lateinit var menuDialog: Dialog
    /**
     * Kept so onMoveToBackground can dismiss the card; the close icon clears it.
     */
    private var cardDialog: Dialog? = null  // Null if dialog not open
    /**
     * Set true when the card dialog is built and false when its close icon is tapped.
     */
    private var cardIsUp: Boolean = false

    /**
     * Either may be null when the device has no default sensor of that type.
     */
    private var accelerationSensor: Sensor? = null
    private var compassSensor: Sensor? = null
    private lateinit var sensorManager: SensorManager
    /**
     * Taken from the card dialog's layout each time the dialog is built; until then every use is
     * guarded by isInitialized.
     */
    private lateinit var holographicOverlayPanel: HolographicPanelSurfaceView
    /**
     * Display rotation, read once in onCreate.
     */
    private var mRotation: Int = 0
    private var mInclination = 0.0
    private var mAzimuth: Float = 0.0f
    /**
     * Throttle counter for overlay updates; see onSensorChanged.
     */
    private var counter = 0
    /**
     * Becomes true once both sensors have delivered a nonzero reading, and stays true.
     */
    private var ready: Boolean = false
    /**
     * Latest x, y, z readings, zero until the first event; that zero is how readiness is detected.
     */
    private val accelValues = FloatArray(3)
    private val compassValues = FloatArray(3)
    /**
     * Row-major 3x3 rotation and inclination matrices filled by SensorManager.getRotationMatrix.
     */
    private val rotationMatrix = FloatArray(9)
    private val inclineMatrix = FloatArray(9)
    /**
     * Orientation angles in radians from getOrientation: index 0 is azimuth, 1 is pitch, 2 is
     * roll.
     */
    private val orientationValues = FloatArray(3)

    /*
     * MARK: Lifecycle and fragment overrides
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_home_page)
        // Because the process lifecycle is observed, ON_START and ON_STOP fire only when the whole
        // app enters or leaves the foreground, not when another of its activities covers this one.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // FLAG_SECURE keeps this window out of screenshots, screen recordings and non-secure
        // displays.
        this.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        /*
         * Menu dialog and button options
         */
        supportActionBar?.title = resources.getString(R.string.app_title)
        // FEATURE_NO_TITLE must be requested before the dialog's setContentView, hence the apply
        // block here.
        menuDialog = Dialog(this, R.style.DialogBackground).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        menuDialog.setContentView(R.layout.menu_dialog)
        // Click handlers are wired once here; the dialog is only shown later from the options
        // menu.
        setMenuOptions(menuDialog)

        // Sensors driving the holographic card overlay
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val manager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Uses the older orientation property when the numeric SDK string parses below 8,
        // otherwise rotation.
        mRotation = if (Build.VERSION.SDK.toInt() < 8) {
            manager.defaultDisplay.orientation
        } else {
            manager.defaultDisplay.rotation
        }
        // No sensor listening happens until the card dialog's show listener calls
        // beginHolographicLayerTracking.
        sensorManager.unregisterListener(this)
    }

    /**
     * Both sensors report here. Each event refreshes only its own buffer, then the orientation is
     * recomputed from the latest pair of readings.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> {
                for (i in 0..2) {
                    compassValues[i] = event.values[i]
                }
                // A nonzero accelerometer z value shows the other sensor has already reported, so
                // both buffers now hold data.
                if (accelValues[2] != 0f) {
                    ready = true
                }
            }

            Sensor.TYPE_ACCELEROMETER -> {
                for (i in 0..2) {
                    accelValues[i] = event.values[i]
                }
                if (compassValues[0] != 0f) {
                    ready = true
                }
            }
        }
        if (!ready) return
        // getRotationMatrix returns false when no matrix can be computed, for example in free
        // fall; that reading is dropped.
        if (!SensorManager.getRotationMatrix(rotationMatrix, inclineMatrix, accelValues, compassValues)) return

        SensorManager.getOrientation(rotationMatrix, orientationValues)
        mInclination = SensorManager.getInclination(inclineMatrix).toDouble()
        // Only every second reading is passed on to the overlay
        if (this::holographicOverlayPanel.isInitialized &&
            holographicOverlayPanel.isRunning &&
            counter++ % 2 == 0
        ) {
            // Azimuth in degrees runs from -180 to 180 before the wrap below.
            mAzimuth = Math.toDegrees(orientationValues[0].toDouble()).toFloat()
            if (mAzimuth < 0) // Keep azimuth within 0..360 degrees
                mAzimuth += 360f
            // Pitch and roll in degrees are rounded to the nearest 0.2: for 12.34°, 12.34 × 5 =
            // 61.7, which rounds to 62, and 62 / 5 = 12.4.
            val offset = floatArrayOf(
                Math.round(Math.toDegrees(orientationValues[1].toDouble())
                    .toFloat() * 5f) / 5f, Math.round(
                    Math.toDegrees(orientationValues[2].toDouble())
                        .toFloat() * 5f) / 5f + 3.5303614e-07f
            )
            holographicOverlayPanel.onMotionUpdate(offset)
            // Resetting to 1 after a pass means the next call sees 1 (odd, skipped, becomes 2) and
            // the one after sees 2 (passes).
            counter = 1
        }
    }

    /**
     * Accuracy changes don't affect the overlay.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // do nothing
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this removal, the process lifecycle would keep referencing and calling this
        // activity after it is destroyed.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        // The sensors and the dialogs would otherwise outlive it too.
        endHolographicLayerTracking()
        cardDialog?.dismiss()
        cardDialog = null
        menuDialog.dismiss()
    }

    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        // Reapplies AppTheme with force=true on every request, so its attributes override any
        // theme applied earlier.
        theme.applyStyle(R.style.AppTheme, true)
        return theme
    }

    /**
     * Runs when the app returns to the foreground; the logoutRequired flag set by
     * onMoveToBackground triggers a kickout without alert extras.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        Log.d("****", "In foreground")
        if (cardDetailsViewModel.logoutRequired) {
            Log.d("**", "Triggering kickout")
            kickOutToLogin()
        }
    }

    /**
     * Order: flag the logout, cancel loading, stop the sensors, then dismiss the card so it isn't
     * left showing on return.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        Log.d("****", "In background")
        cardDetailsViewModel.logoutRequired = true
        cardDetailsViewModel.cancelDataLoading()
        endHolographicLayerTracking()
        if (cardDialog != null && cardDialog!!.isShowing) {
            cardDialog!!.dismiss()
            cardDialog = null
        }
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes this activity. The session is then ended and login starts
        // in a new, cleared task, so the back stack holds only login.
        super.onBackPressed()
        // Log out and return to a fresh login screen in a cleared task
        cardDetailsViewModel.cancelDataLoading()
        cardDetailsViewModel.logout()
        Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    }

    /**
     * Shared exit path: log out, then replace the task with login. Extras are added only when
     * given, so the background kickout passes none while onDataWipeRequired passes both.
     */
    private fun kickOutToLogin(
        alertTitle: String? = null,
        alertMessage: String? = null
    ) {
        cardDetailsViewModel.logout()
        Intent(this, LoginActivity::class.java).apply {
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            if (alertTitle != null)
                putExtra("alertTitle", alertTitle)
            if (alertMessage != null)
                putExtra("alertMessage", alertMessage)
            startActivity(this)
        }
    }

    /**
     * Each handler closes the menu dialog.
     */
    private fun setMenuOptions(menuDialog: Dialog) {
        menuDialog.findViewById<ImageView>(R.id.imageIconClose).setOnClickListener {
            menuDialog.dismiss()
        }

        // The card link only closes the menu, leaving this page visible.
        menuDialog.findViewById<TextView>(R.id.linkCard).setOnClickListener {
            menuDialog.dismiss()
        }

        menuDialog.findViewById<TextView>(R.id.linkFaqs).setOnClickListener {
            Intent(this, HelpPageActivity::class.java).apply {
                // The help page receives a tag saying which fragment to display.
                putExtra("tagFragmentToDisplay", APECConstants.HelpPageTypeTag.FAQS.tagValue)
                startActivity(this)
            }
            menuDialog.dismiss()
        }

        menuDialog.findViewById<TextView>(R.id.linkTerms).setOnClickListener {
            Intent(this, HelpPageActivity::class.java).apply {
                putExtra(
                    "tagFragmentToDisplay",
                    APECConstants.HelpPageTypeTag.CONDITIONS.tagValue
                )
                startActivity(this)
            }
            menuDialog.dismiss()
        }

        menuDialog.findViewById<TextView>(R.id.linkLogout).setOnClickListener {
            // The session is ended before login starts in a cleared task.
            cardDetailsViewModel.logout()
            menuDialog.dismiss()
            Intent(this, LoginActivity::class.java).apply {

                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(this)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Keeps super's result while inflating menu_main, which supplies the hamburger item.
        val tmpValue = super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_main, menu)
        return tmpValue
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_hamburger) {
            // The hamburger opens the menu dialog built in onCreate.
            menuDialog.show()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Builds, fills and shows the full card dialog in order: visible fields, the economy list,
     * three MRZ lines, close and show handlers, then the overlay views.
     */
    override fun onViewCardButtonPressed(
	) {
        // An anonymous subclass makes the dialog's back button also stop sensor tracking before
        // dismissing.
        val fullCardDialog = object : Dialog(this, R.style.DialogBackground) {
            override fun onBackPressed() {
                endHolographicLayerTracking()
                this.dismiss()
            }
        }
        // Stored before showing, so backgrounding can dismiss it.
        cardDialog = fullCardDialog
        fullCardDialog.also {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setContentView(R.layout.view_card_full)
            // A dialog has its own window, so the activity's FLAG_SECURE doesn't cover it; the
            // flag is set again here.
            it.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )

            // Rebinds the panel to this dialog's surface view; sensor updates from now on feed it.
            holographicOverlayPanel =
                it.findViewById(R.id.surfaceViewHolographicOverlay)
            // The issuing code is turned into a country name for display.
            cardDetailsViewModel.cardDetails?.homeEconomy?.let { issuerCode ->
                it.findViewById<TextView>(R.id.valueCountryOfIssue)
                    .text = APECCountryLookup.getCountryForCode(issuerCode).capitalize()
            }
            if (cardDetailsViewModel.cardPhoto != null) {
                it.findViewById<ImageView>(R.id.imageCardPhoto)
                    .setImageBitmap(cardDetailsViewModel.cardPhoto)
            }

            // Handle namings
            val valueNames = it.findViewById<TextView>(R.id.valueName)
            // Both names give "LAST, First", only one gives that one alone, neither gives an empty
            // string. capitalize only raises the first letter, so "john" becomes "John".
            if (cardDetailsViewModel.cardDetails?.lastName != null &&
                cardDetailsViewModel.cardDetails?.lastName!!.isNotBlank()
            ) {
                if (cardDetailsViewModel.cardDetails?.firstName != null &&
                    cardDetailsViewModel.cardDetails?.firstName!!.isNotBlank()
                ) {
                    valueNames.text = String.format(
                        "%s, %s", cardDetailsViewModel.cardDetails?.lastName?.toUpperCase(),
                        cardDetailsViewModel.cardDetails?.firstName?.capitalize()
                    )
                } else {
                    valueNames.text = String.format(
                        "%s", cardDetailsViewModel.cardDetails?.lastName?.toUpperCase()
                    )
                }
            } else {
                if (cardDetailsViewModel.cardDetails?.firstName != null &&
                    cardDetailsViewModel.cardDetails?.firstName!!.isNotBlank()
                ) {
                    valueNames.text = String.format(
                        "%s", cardDetailsViewModel.cardDetails
                            ?.firstName?.capitalize()
                    )
                } else {
                    valueNames.text = ""
                }
            }

            // A blank value leaves the view's layout text in place.
            cardDetailsViewModel.cardDetails?.sex?.let { sex ->
                if (sex.isNotBlank())
                    it.findViewById<TextView>(R.id.valueSex).
                        text = sex.toUpperCase()
            }
            it.findViewById<TextView>(R.id.valueEconomy).text =
                String.format(
                    "%s", cardDetailsViewModel.cardDetails
                        ?.homeEconomy?.toUpperCase()
                )
            // Dates appear as dd MMM yy through formatCardDetailDate, and only when non-blank.
            cardDetailsViewModel.cardDetails?.dateOfBirth?.let { dob ->
                if (dob.isNotBlank())
                    it.findViewById<TextView>(R.id.valueDateOfBirth).text =
                        String.format(
                            "%s", formatCardDetailDate(dob)
                        )
            }
            it.findViewById<TextView>(R.id.valueDocumentNumber).text =
                String.format(
                    "%s", cardDetailsViewModel.cardDetails?.cardNumber
                        ?.toUpperCase()
                )
            cardDetailsViewModel.cardDetails?.expiryDate?.let { expiryDate ->
                if (expiryDate.isNotBlank())
                    it.findViewById<TextView>(R.id.valueExpiryDate).text =
                        String.format(
                            "%s", formatCardDetailDate(expiryDate)
                        )
            }
            if (cardDetailsViewModel.cardSignature != null) {
                it.findViewById<ImageView>(R.id.imageSignature)
                    .setImageBitmap(cardDetailsViewModel.cardSignature)
            }
            it.findViewById<TextView>(R.id.valuePassportCountry).text =
                String.format(
                    "%s", cardDetailsViewModel.cardDetails
                        ?.homeEconomy?.toUpperCase()
                )
            // Assigned directly, so a null number clears the text.
            it.findViewById<TextView>(R.id.valuePassportNumber).text =
                cardDetailsViewModel.cardDetails?.passportNumber
            val textContainer = it.findViewById<ConstraintLayout>(R.id.containerFullCardEconomyList)
            val economies = cardDetailsViewModel.parseEconomiesList()
            if (economies != null) {
                // Sorted in place so codes appear alphabetically.
                economies.sort()
                val economyIterator = economies.iterator()
                // Fills TextView children in layout order with the sorted codes, skipping other
                // children, and stops once no codes remain; leftover TextViews keep their layout
                // text.
                for (i in 0..textContainer.childCount) {
                    if (textContainer.getChildAt(i) is TextView) {
                        (textContainer.getChildAt(i) as TextView).apply {
                            text = economyIterator.next().toUpperCase()
                        }
                    }
                    if (!economyIterator.hasNext()) {
                        break
                    }
                }
            } else {
                // A null list adds a single auto-sized placeholder view instead.
                textContainer.addView(
                    AppCompatTextView(this@HomePageActivity).apply {
                        text = resources.getString(R.string.no_economies)
                        setTextAppearance(context, R.style.FullCardEconomyListTextStyle)
                        TextViewCompat.setAutoSizeTextTypeWithDefaults(
                            this,
                            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
                        )
                        // Uniform auto-size from 1 to 16 dp in steps of 1.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            this,
                            1,
                            16, 1, TypedValue.COMPLEX_UNIT_DIP
                        )
                    }
                )
            }

            // First MRZ line
            var mrzLine1 = APECConstants.MRZ_FILLER_CHARACTER.repeat(30)
            // Line one, built by reassigning new strings from replaceRange: 0–1 "CP", 2–4 home
            // economy, 5–13 card number, 14 check digit, 15–17 filler, 18–20 home economy, 21–29
            // passport number.
            try {
                mrzLine1 = mrzLine1.replaceRange(0, 2, "CP")
            } catch (oobe: IndexOutOfBoundsException) {
                Log.d("**", "Error inserting 'CP' text")
            }
            cardDetailsViewModel.cardDetails?.homeEconomy?.let { homeEconomy ->
                try {
                    // A three-character code keeps the line at 30 characters; a code of any other
                    // length shifts every later position.
                    mrzLine1 = mrzLine1.replaceRange(2, 5, homeEconomy)
                } catch (oobe: IndexOutOfBoundsException) {

                    Log.d("**", "Error inserting issuing state")
                }
            }
            cardDetailsViewModel.cardDetails?.cardNumber?.let { docNumber ->
                val endIndex = if (docNumber.length > 9) 8 else docNumber.lastIndex
                for (i in 0..endIndex) {
                    val index = i + 5
                    try {
                        mrzLine1 =
                            mrzLine1.replaceRange(index, index + 1, "${docNumber[i]}")
                    } catch (oobe: IndexOutOfBoundsException) {
                        Log.d("**", "Error inserting doc number")
                    }
                }
            }
            try {
                // The check digit covers positions 5..13, '<' fillers included, and goes at 14; on
                // any failure position 14 stays '<'.
                mrzLine1 = mrzLine1.replaceRange(
                    14,
                    15,
                    MRZCalculator.checksum(mrzLine1.substring(5, 14)).toString()
                )
            } catch (e: Exception) {
                Log.d("**", "Error calculating checksum for document number")
            }

            cardDetailsViewModel.cardDetails?.homeEconomy?.let { homeEconomy ->
                try {
                    mrzLine1 =
                        mrzLine1.replaceRange(18, 21, homeEconomy)
                } catch (oobe: IndexOutOfBoundsException) {
                    Log.d("**", "Error inserting home economy")
                }
            }
            cardDetailsViewModel.cardDetails?.passportNumber?.let { docNumber ->
                val endIndex =
                    if (docNumber.length > 9) 8 else docNumber.length - 1
                for (i in 0..endIndex) {
                    val index = i + 21
                    try {
                        mrzLine1 =
                            mrzLine1.replaceRange(index, index + 1, "${docNumber[i]}")
                    } catch (oobe: IndexOutOfBoundsException) {
                        Log.d("**", "Error inserting passport number")
                    }
                }
            }

            // Second MRZ line
            var mrzLine2 = APECConstants.MRZ_FILLER_CHARACTER.repeat(30)
            // Line two: 0–5 birth date YYMMDD, 6 check digit, 7 sex, 8–13 expiry YYMMDD, 14 check
            // digit, 15–17 economy, 18–25 expiry YYYYMMDD, 26–28 filler, 29 composite check digit.
            // Removing dashes and dropping two characters turns YYYY-MM-DD into YYMMDD.
            cardDetailsViewModel.cardDetails?.dateOfBirth?.
            replace("-", "")?.drop(2)?.let { dob ->
                val endIndex = if (dob.length > 6) 5 else dob.length - 1
                for (i in 0..endIndex) {
                    try {
                        mrzLine2 = mrzLine2.replaceRange(i, i + 1, "${dob[i]}")
                    } catch (oobe: IndexOutOfBoundsException) {
                        Log.d("**", "Error inserting DOB")
                    }
                }
            }
            try {
                // The check digit over the six birth-date positions goes at 6.
                mrzLine2 = mrzLine2.replaceRange(
                    6, 7, MRZCalculator.checksum(mrzLine2.substring(0, 6)).toString()
                )
            } catch (e: Exception) {
                Log.d("**", "Error calculating checksum for date of birth")
            }

            cardDetailsViewModel.cardDetails?.sex?.let { sex ->
                if (sex != "X") {
                    try {
                        mrzLine2 =
                            mrzLine2.replaceRange(7, 8, sex)
                    } catch (oobe: IndexOutOfBoundsException) {
                        Log.d("**", "Error inserting sex")
                    }
                }
            }
            // Same conversion as the birth date, written into 8..13.
            cardDetailsViewModel.cardDetails?.expiryDate?.
						replace("-", "")?.drop(2)?.let { expiryDate ->
                val endIndex = if (expiryDate.length > 6) 5 else expiryDate.length - 1
                for (i in 0..endIndex) {
                    try {
                        mrzLine2 = mrzLine2.replaceRange(i + 8, i + 9, "${expiryDate[i]}")
                    } catch (e: IndexOutOfBoundsException) {
                        Log.d("**", "Error inserting expiry date")
                    }
                }
            }
            try {
                // The check digit over expiry positions 8..13 goes at 14.
                mrzLine2 = mrzLine2.replaceRange(
                    14, 15,
                    MRZCalculator.checksum(mrzLine2.substring(8, 14)).toString()
                )
            } catch (e: Exception) {
                Log.d("**", "Error calculating checksum for card expiry date")
            }

            cardDetailsViewModel.cardDetails?.homeEconomy?.let { homeEconomy ->
                val endIndex = if (homeEconomy.length > 3) 2 else homeEconomy.length - 1
                for (i in 0..endIndex) {
                    val index = i + 15
                    try {
                        mrzLine2 =
                            mrzLine2.replaceRange(index, index + 1, "${homeEconomy[i]}")
                    } catch (oobe: IndexOutOfBoundsException) {
                        Log.d("**", "Error inserting passport nationality")
                    }
                }
            }
            // The expiry date with dashes removed but the century kept fills 18..25.
            cardDetailsViewModel.cardDetails?.expiryDate?.replace("-", "")?.let { expiryDate ->
                val endIndex = if (expiryDate.length > 8) 7 else expiryDate.length - 1
                for (i in 0..endIndex) {
                    val index = i + 18
                    try {
                        mrzLine2 =
                            mrzLine2.replaceRange(index, index + 1, "${expiryDate[i]}")
                    } catch (oobe: IndexOutOfBoundsException) {
                        Log.d("**", "Error inserting passport expiry date")
                    }
                }
            }

            try {
                // The composite input is A[5..29] (25 chars), B[0..6] (7), B[8..14] (7) and
                // B[18..28] (11), 50 characters in all; sex at 7 and economy at 15..17 are left
                // out.
                val input = mrzLine1.substring(5, 30) +
                        mrzLine2.substring(0, 7) +
                        mrzLine2.substring(8, 15) +
                        mrzLine2.substring(18, 29)
                mrzLine2 = mrzLine2.replaceRange(
                    29,
                    30,
                    MRZCalculator.checksum(input).toString()
                )
            } catch (e: Exception) {
                Log.d("**", "Error calculating checksum for passport expiry date")
            }

            // Third MRZ line
            val emptyNameLine = APECConstants.MRZ_FILLER_CHARACTER.repeat(30)
            // Line three. Hyphens, whitespace and commas become '<' and all other non-letters are
            // dropped, so " Anna-Marie " becomes "Anna<Marie".
            var primaryIdentifier: String? = null
            var secondaryIdentifier: String? = null

            cardDetailsViewModel.cardDetails?.firstName?.let {
                primaryIdentifier = it.trim().replace("[\\-\\s,]".toRegex(), "<")
                    .replace("[^A-Za-z<]".toRegex(), "")
            }
            cardDetailsViewModel.cardDetails?.lastName?.let {
                secondaryIdentifier = it.trim().replace("[\\-\\s,]".toRegex(), "<")
                    .replace("[^A-Za-z<]".toRegex(), "")
            }

            // The last name is passed as formatNamesForMrz's primaryIdentifier and the first name
            // as its secondaryIdentifier, giving LAST<<FIRST; with neither name the line is all
            // fillers.
            val formattedNames = when {
                secondaryIdentifier != null && primaryIdentifier != null -> formatNamesForMrz(
                    secondaryIdentifier!!, primaryIdentifier
                )
                secondaryIdentifier != null -> formatNamesForMrz(
                    secondaryIdentifier!!
                )
                primaryIdentifier != null -> formatNamesForMrz(
                    primaryIdentifier!!
                )
                else -> emptyNameLine
            }

            // Locale.ENGLISH keeps locale-specific casing rules from altering letters.
            val mrzText = "$mrzLine1\n$mrzLine2\n$formattedNames".toUpperCase(Locale.ENGLISH)

            it.findViewById<TextView>(R.id.valueCardMrz).text = mrzText
            // Sensors stop before dismissing, and both references are cleared.
            it.findViewById<ImageView>(R.id.imageIconClose).setOnClickListener { _ ->
                endHolographicLayerTracking()
                it.dismiss()
                cardDialog = null
                cardIsUp = false
            }
            it.setOnShowListener { _ ->
                beginHolographicLayerTracking()
                val lines = valueNames.lineCount
                // Only 0, 1 or 2 name lines move the guidelines. For 2 lines they go to 0.32, 0.53
                // and 0.63 of the parent.
                if (lines < 3) {
                    val firstRow = it.findViewById<Guideline>(R.id.guidelineFirstRowStart)
                    val secondRow = it.findViewById<Guideline>(R.id.guidelineSecondRowStart)
                    val thirdRow = it.findViewById<Guideline>(R.id.guidelineThirdRowStart)
                    cardGuidelinePercentByLineCount[lines]?.let { percents ->
                        firstRow.setGuidelinePercent(percents[0])
                        secondRow.setGuidelinePercent(percents[1])
                        thirdRow.setGuidelinePercent(percents[2])
                    }
                }
            }
            it.show()

            // The overlay views are configured after show and appended to the panel's overlayViews
            // list.
            val overlaySelf = it.findViewById<HolographicImageView>(R.id.imageBottomPattern)
            overlaySelf.shouldRenderOwnChange = true
            overlaySelf.setGradientParameters(
                HolographicImageView.HolographicGradientType.HORIZONTAL,
                HolographicImageView.HolographicGradientColourSet.BACKGROUND
            )
            holographicOverlayPanel.overlayViews.add(overlaySelf)

            val overlayLateral = it.findViewById<HolographicImageView>(R.id.imageLeftPattern)
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            // The lateral pattern draws across the full screen width in pixels.
            overlayLateral.widthForDrawing = displayMetrics.widthPixels.toFloat()
            overlayLateral.setGradientParameters(
                HolographicImageView.HolographicGradientType.HORIZONTAL,
                HolographicImageView.HolographicGradientColourSet.BACKGROUND
            )
            overlayLateral.shouldRenderOwnChange = true
            holographicOverlayPanel.overlayViews.add(overlayLateral)
            holographicOverlayPanel.logoView =
                it.findViewById<ImageView>(R.id.imageAPECLogo)
            cardIsUp = true
        }
    }

    /**
     * Listens at SENSOR_DELAY_GAME. The panel is started after registration, and onSensorChanged
     * forwards nothing until isRunning is true.
     */
    private fun beginHolographicLayerTracking() {
        sensorManager.registerListener(this, accelerationSensor, SensorManager.SENSOR_DELAY_GAME)
        sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_GAME)
        if (this::holographicOverlayPanel.isInitialized) holographicOverlayPanel.start()
    }

    /**
     * Called from the dialog's back override, its close icon and onMoveToBackground. The panel
     * ends first so any remaining events fail the isRunning check.
     */
    fun endHolographicLayerTracking() {
        if (this::holographicOverlayPanel.isInitialized) holographicOverlayPanel.end()
        sensorManager.unregisterListener(this, accelerationSensor)
        sensorManager.unregisterListener(this, compassSensor)
    }

    override fun onDataWipeRequired(alertTitle: String, alertMessage: String) {
        // Cached data is cleared before the kickout, which carries the alert text to login.
        cardDetailsViewModel.clearCachedData()
        kickOutToLogin(alertTitle, alertMessage)
    }

    /**
     * Keyed by the name view's line count; values are the first, second and third row guideline
     * percents.
     */
    private val cardGuidelinePercentByLineCount = mapOf<Int, ArrayList<Float>>(
        0 to arrayListOf<Float>(0.335F, 0.5F, 0.6F),
        1 to arrayListOf<Float>(0.335F, 0.5F, 0.6F),
        2 to arrayListOf<Float>(0.32F, 0.53F, 0.63F),
        3 to arrayListOf<Float>(0.31F, 0.57F, 0.67F)
    )

    private fun isAlphabetic(charToCheck: Char): Boolean {
        // Tests membership in the ALPHA set ignoring case, so 'a' and 'A' both count.
        return MRZCharacterSet.ALPHA.value.contains(charToCheck, ignoreCase = true)
    }

    /**
     * Returns one 30-character line: primaryIdentifier, then "<<" and secondaryIdentifier when
     * given, padded with '<'. ("SMITH", "JOHN<PAUL") gives "SMITH<<JOHN<PAUL" followed by 14 '<'.
     */
    private fun formatNamesForMrz(
        primaryIdentifier: String,
        secondaryIdentifier: String? = null
    ): String {
        var formattedString: String = APECConstants.MRZ_FILLER_CHARACTER.repeat(30)
        // Collapses runs of '<', so "A<<<B" becomes "A<B"; only the separator between the
        // identifiers stays doubled.
        var primaryIdentifier = primaryIdentifier.replace(Regex("<{2,}"), "<")
        if (secondaryIdentifier.isNullOrBlank()) {
            // Longer than 30: cut on name boundaries by truncateNameToSize, or hard-cut to 30 if
            // that throws.
            if (primaryIdentifier.length > 30) {
                primaryIdentifier = try {
                    truncateNameToSize(
                        primaryIdentifier
                    )
                } catch (e: UntruncatableNameException) {
                    primaryIdentifier.substring(0, 30)
                }
            }
        } else {
            val secDelimiter = "<<"
            var secondaryName: String = secondaryIdentifier.replace(Regex("<{2,}"), "<")
            // The limit is 28 because the "<<" separator takes two of the 30 positions.
            if (
                (primaryIdentifier + secondaryName).length > 28
            ) {
                // Index of the first alphabetic character in the secondary identifier
                val firstLetterIndex = secondaryName.indexOfFirst { isAlphabetic(it) }
                // Secondary has no letter: a primary of at most 27 gets "<<" plus a same-length
                // prefix of secondary; otherwise primary is cut to 27, plus "<<" and one
                // character, for exactly 30.
                if (firstLetterIndex == -1) {
                    if (primaryIdentifier.length <= 27) {
                        val truncatedSecondary = secondaryName.substring(0, primaryIdentifier.length)
                        primaryIdentifier += "$secDelimiter$truncatedSecondary"
                    } else {
                        try {
                            primaryIdentifier =
                                truncateNameToSize(primaryIdentifier, 27)
                        } catch (e: UntruncatableNameException) {
                            primaryIdentifier = primaryIdentifier.substring(0, 27)
                        }
                        primaryIdentifier += "$secDelimiter${secondaryName[0]}"
                    }
                } else {
                    // The secondary's budget is what the primary leaves of 28: a 20-character
                    // primary leaves 8. A primary over 27 leaves 1, keeping one initial.
                    val sizeForSecondary: Int =
                        if (primaryIdentifier.length <= 27) 28 - primaryIdentifier.length else 1
                    try {
                        secondaryName = truncateNameToSize(secondaryName, sizeForSecondary)
                    } catch (e: UntruncatableNameException) {
                        // Fallback when the secondary can't be truncated: if its first letter is
                        // at index 17 or lower, keep everything up to and including that letter.
                        if (firstLetterIndex <= 17) secondaryName = secondaryIdentifier.substring(0, firstLetterIndex + 1)
                        else {
                            // fromIndex is 28 minus the primary length capped at 11: 5 gives 23,
                            // 15 gives 17. The scan moves to the first letter at or after it, and
                            // the skipped distance shortens the target length.
                            val fromIndex =
                                28 - (if (primaryIdentifier.length <= 11) primaryIdentifier.length else 11)
                            var letterIndex = fromIndex
                            while (!isAlphabetic(secondaryName[letterIndex])) ++letterIndex
                            val skippedLength = letterIndex - fromIndex
                            try {
                                secondaryName =
                                    truncateNameToSize(
                                        secondaryName,
                                        (secondaryName.lastIndex - skippedLength)
                                    )
                            } catch (ignored: UntruncatableNameException) {
                                secondaryName = secondaryName.substring(0, sizeForSecondary)
                            }
                        }
                    }
                    // The primary gets what remains of 28: an 8-character secondary gives a target
                    // of 20. A primary already shorter than that makes both cuts throw, so it is
                    // kept whole.
                    try {
                        primaryIdentifier =
                            truncateNameToSize(primaryIdentifier, (28 - secondaryName.length))
                    } catch (e: UntruncatableNameException) {
                        try {
                            primaryIdentifier = primaryIdentifier.substring(0, 28 - secondaryName.length)
                        } catch (oobe: IndexOutOfBoundsException) {
                            // Keep the primary identifier as it is
                        }
                    }
                    // With both parts trimmed, the joined result is at most 30 characters.
                    primaryIdentifier += "$secDelimiter$secondaryName"
                }
            } else {
                // The names fit, so they are joined unchanged.
                primaryIdentifier += "$secDelimiter$secondaryName"
            }
        }

        var index = 0
        // Overwrites the filler line one character at a time, from position 0.
        primaryIdentifier.forEach {
            formattedString = formattedString.replaceRange(index, index + 1, "$it")
            ++index
        }
        return formattedString
    }

    /**
     * Cuts identifier to requiredLength (default 30) without ending on a non-letter.
     * "ANNA<MARIE<LOUISE" at 5 first cuts to "ANNA<", extends to "ANNA<M", then shaves one
     * character from "ANNA", giving "ANN<M". A cut ending on a letter is returned as is. Throws
     * UntruncatableNameException when identifier is shorter than the length or reshaping runs out
     * of indices.
     */
    @Throws(UntruncatableNameException::class)
    private fun truncateNameToSize(identifier: String, requiredLength: Int? = null): String {
        val len = requiredLength ?: 30
        var formattedString: String = ""
        try {
            // substring throws when identifier is shorter than len; that becomes
            // UntruncatableNameException.
            formattedString = identifier.substring(0, len)
        } catch (oobe: IndexOutOfBoundsException) {
            throw UntruncatableNameException("Untruncatable name: $identifier")
        }
        if (!isAlphabetic(formattedString.last())) {
            try {
                var iter: Int = formattedString.lastIndex
                // Scans forward from the cut's last position to the next letter, so the result
                // ends with a letter that opens the following name part.
                while (! isAlphabetic(identifier[iter])) ++iter
                formattedString = identifier.substring(0..iter)
                val nameParts: MutableList<String> = formattedString.split("<").toMutableList()
                // Shaving starts at the component before the last; that last one is usually the
                // single letter just kept.
                var cursorString: String = nameParts[nameParts.lastIndex - 1]
                var indexToChange: Int = nameParts.indexOf(cursorString)
                // Overshoot beyond the required length: "ANNA<M" (6) at length 5 drops 1.
                val dropLength = formattedString.length - len
                var counter = dropLength
                while (counter > 0) {
                    // Components already down to one character are skipped leftwards, so each
                    // keeps at least an initial; if none can shrink, the index goes negative and
                    // the exception path runs.
                    while (cursorString.length == 1) {
                        --indexToChange
                        cursorString = nameParts[indexToChange]
                    }
                    cursorString = cursorString.dropLast(1)
                    nameParts[indexToChange] = cursorString
                    --counter
                }
                // Rejoined with '<', the result is exactly len characters.
                formattedString = nameParts.joinToString("<")
            } catch (oobe: IndexOutOfBoundsException) {
                Log.d("**", "MRZ: Cannot truncate an identifier to fit requirements")
                Log.d("**", "Untruncatable name: $identifier")
                // Any index failure during reshaping is reported as an untruncatable name, which
                // callers catch and replace with a hard cut.
                throw UntruncatableNameException("Untruncatable name: $identifier")
            }
        }
        return formattedString
    }

    private fun formatCardDetailDate(dateString: String): String {
        // Input must be yyyy-MM-dd; other input shows the invalid-date text in brackets, as on the
        // home screen.
        val inputDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val outputDateFormat: SimpleDateFormat = SimpleDateFormat("dd MMM yy", Locale.ENGLISH)
        // The output is a two-digit day, an English month abbreviation and a two-digit year; a
        // null parse result yields an empty string.
        return try {
            inputDateFormat.parse(dateString)?.let {
                outputDateFormat.format(it).capitalize()
            } ?: ""
        } catch (e: ParseException) {
            String.format("(%s)", resources.getString(R.string.invalid_date))
        }
    }
}
