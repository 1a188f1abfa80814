/*
 * Shows a card holder's details on a swipe-to-refresh screen, filling names, dates, numbers,
 * economies, status and photo and signature images from a CardDetailsViewModel shared with the
 * host activity. onCreateView first fills the views from whatever the model already holds, then
 * asks for fresh data when online and the model reports a refresh is needed. requestCardUpdate
 * hands the model two callbacks, one for details and one for images, which restore the button and
 * then redraw, ask the host to wipe data, send the user to login, or show an error dialog.
 * Connectivity lives in isConnected; it is set on create and resume, and changed by a network
 * callback that is registered in onResume and removed in onPause. When offline for more than 28
 * days since the last refresh, a non-cancellable dialog forces a logout, and the host activity
 * must implement OnFragmentInteractionListener or attaching throws.
 */
package au.gov.brarero.abtc.fragments

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.activities.LoginActivity
import au.gov.brarero.abtc.adapters.NotificationAdapter
import au.gov.brarero.abtc.data.DataManager
import au.gov.brarero.abtc.enums.APECCardStatus
import au.gov.brarero.abtc.enums.APIRequestResult
import au.gov.brarero.abtc.services.model.AbtcHomePageNotification
import au.gov.brarero.abtc.services.model.AbtcNotificationList
import au.gov.brarero.abtc.utilities.APECConstants
import au.gov.brarero.abtc.utilities.APECErrorMessageLookup
import au.gov.brarero.abtc.viewmodels.CardDetailsViewModel

import com.google.android.flexbox.FlexboxLayout

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A simple [Fragment] subclass.
 * Use the [CardDetailsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CardDetailsFragment : Fragment() {
    /**
     * Placeholder item built in onCreateView from the no-notifications string; it is kept here and
     * also used for the equality check against the shared notification list.
     */
    private var emptyNotification: AbtcHomePageNotification? = null
    /**
     * Card-expiry notification texts, appended by setDetailsFromViewModel each time the expiry
     * date falls within 90 days; entries are added on every such call and nothing in this class
     * clears them.
     */
    private val notificationStrings = ArrayList<String>()

    /**
     * Local list that receives the placeholder when it is empty; the recycler's adapter is built
     * from AbtcNotificationList.listContent, not from this list.
     */
    private var notifications = ArrayList<AbtcHomePageNotification>()
    private lateinit var adapter: NotificationAdapter

    /**
     * The host activity, cast in onAttach and cleared in onDetach; every call through it is
     * null-safe, so callbacks arriving after detach are dropped.
     */
    private var mListener: CardDetailsFragment.OnFragmentInteractionListener? = null

    /**
     * Assigned in onCreateView; onPause reads it, so onCreateView must have run before the
     * fragment pauses.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var notificationRecyclerView: RecyclerView

    /**
     * Last known connectivity, written by isNetworkAvailable results and by networkCallback; when
     * true, hasExceededOfflineDayLimit returns false at once, and the online/offline label follows
     * it.
     */
    var isConnected: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_card_details, container, false)

        // Starts the button in its idle state with the normal label and icon; requestCardUpdate
        // switches it to the updating state and the request callbacks switch it back.
        setViewCardButtonEnabled(true, root)

        activity?.let {
            // Read before setDetailsFromViewModel below, so the status label and the offline-day
            // check use a current value rather than the default false.
            this.isConnected = isNetworkAvailable(it)
        }

        swipeRefreshLayout = root.findViewById(R.id.swipeRefresh)
        // A pull first cancels any loading the model still has in flight, so callbacks from an
        // earlier request do not overlap the new one; the spinner is cleared by the completion
        // callbacks in requestCardUpdate, or by onPause.
        swipeRefreshLayout.setOnRefreshListener {
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)

                // Cancel any pending home page requests
                model.cancelDataLoading()

                // Refresh
                this.requestCardUpdate(root)
            }
        }

        notificationRecyclerView = root.findViewById(R.id.rv_notifications)
        notificationRecyclerView.layoutManager = object : LinearLayoutManager(requireContext()) {
            // Returning false stops the recycler from scrolling vertically on its own.
            override fun canScrollVertically(): Boolean = false
        }
        // Runs on every view creation; the request is launched only while the permission is not
        // granted, and the launcher's callback ignores the answer.
        this.getNotificationPermission()

        val notification = AbtcHomePageNotification(message = getString(R.string.no_notifications), htmlFormat = false)
        emptyNotification = notification
        // The placeholder is matched with equals: if the shared list holds it alongside at least
        // one other item, it is removed so it is not shown next to real notifications. Example:
        // size 3 including the placeholder leaves size 2; size 1 holding only the placeholder
        // keeps it.
        if (AbtcNotificationList.listContent.contains(notification) && AbtcNotificationList.listContent.size > 1) {
            AbtcNotificationList.listContent.remove(notification)
        }
        if (notifications.isEmpty())
            notifications.add(notification)
        // The adapter displays the shared AbtcNotificationList.listContent, so the placeholder
        // removal above affects what is shown.
        adapter = NotificationAdapter(AbtcNotificationList.listContent)
        notificationRecyclerView.adapter = adapter

        // Shows cached model data straight away, before any network refresh has been attempted.
        setDetailsFromViewModel(root, isConnected)

        val buttonViewCard = root.findViewById<Button>(R.id.buttonViewCard)
        buttonViewCard?.setOnClickListener{
            mListener?.onViewCardButtonPressed()
        }

        activity?.let {
            // The model is scoped to the activity, so this lookup and every other one in the class
            // return the same instance, which outlives the fragment's views.
            val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)

            // Bring the progress bar in front of the photo/sig views
            root.findViewById<ProgressBar>(R.id.progressBarImages).bringToFront()

            // Set the images from the view model once the stored ones are loaded
            model.getStoredCardImages {
            GlobalScope.launch {
                // Launching and then switching to the main dispatcher runs setImagesFromViewModel
                // on the main thread, whichever thread the stored images arrive on; it also
                // hides the image progress bar.
                withContext(Dispatchers.Main) {
                    setImagesFromViewModel(root)
                }
            }
            }

            // Set the click listener so the user can see the photo full size
            root.findViewById<ImageView>(R.id.imageCardPhoto).setOnClickListener {
                // The bitmap is read at click time, so an image loaded after the view was created
                // is still shown; a null bitmap makes the click do nothing.
                val fullPhoto = model.cardPhoto
                if (fullPhoto != null) {
                    displayFullPhoto(fullPhoto)
                }
            }

            root.findViewById<ImageView>(R.id.imageCardSignature).setOnClickListener{
                // Same rule for the signature, which opens in the same full-size dialog.
                val fullSignature = model.cardSignature
                if (fullSignature != null) {
                    displayFullPhoto(fullSignature)
                }
            }
        }

        // Only when online does the model get to decide, through refreshRequired, whether the
        // cached data is stale; an offline start shows cached data only.
        if (isConnected) {
            // If needed, update the data
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)
                // The refresh is requested after the listeners and images are set up, so its
                // callbacks find every view already in place.
                if (model.refreshRequired()) {
                    this.requestCardUpdate(root)
                }
            }
        }

        return root
    }

    private fun getNotificationPermission() {
        // Permission check against the activity; when the permission is already granted, nothing
        // is shown to the user.
        if (ContextCompat.checkSelfPermission(this.requireActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any context that does not implement the listener throws at attach time with its own name
        // in the message, so this fragment can only live in activities that implement it.
        if (context is CardDetailsFragment.OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After this, the null-safe listener calls in the request callbacks become no-ops.
        mListener = null
    }

    override fun onResume(){
        super.onResume()
        // Registration here pairs with the unregister call in onPause, so the callback is active
        // only while the fragment is resumed; connectivity is read again because it may have
        // changed while paused.
        activity?.let { ctx ->
            // Listen for offline/online updates
            registerForNetworkUpdates(ctx)
            isConnected = isNetworkAvailable(ctx)
            // The view can be absent, so the label update is skipped rather than failing.
            this.getView()?.let { setOnlineStatusText(it, isConnected) }
        }
    }

    override fun onPause() {
        super.onPause()

        // Ensure refresh state is up to date
        swipeRefreshLayout.isRefreshing = false

        // Removes the callback registered in onResume; any exception, such as the one
        // ConnectivityManager throws for a callback that is not registered, is swallowed so
        // pausing always completes.
        activity?.let { ctx ->
            try {
                (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
            } catch (retrievingConnectivityServiceFailed: Exception) {
                // An error occurred...just continue
            }
        }
    }

    /**
     * Fetch latest personal details.
     * Set fragment status to 'updating' with progress spinner in view card button
     * Once refresh complete, re-enable view card button and update all personal details on screen.
     */
    private fun requestCardUpdate(root: View) {
        // Order matters: the offline-age check runs first and returns before the button is
        // disabled or any request is made; otherwise the button enters the updating state and both
        // model callbacks handle their own results.
        activity?.let {
            val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)

            // If the offline period has expired, we won't allow them to load the data
            if (this.hasExceededOfflineDayLimit()) {
                // The dialog cannot be dismissed by back or an outside tap, so the only way out is
                // OK, which logs the user out; the return leaves requestCardUpdate with the button
                // still in its idle state.
                context?.let {ctx ->
                    val builder = AlertDialog.Builder(ctx)
                    builder.setTitle(resources.getString(R.string.offline_date_too_old_title))
                    builder.setCancelable(false)
                    builder.setMessage(resources.getString(R.string.offline_date_too_old_message))
                    // If 'OK' is pressed, kick the user out back to login
                    builder.setNeutralButton(resources.getString(R.string.ok)){_,
                                                                               _ ->
                        this.kickOutToLogin()
                    }
                    builder.show()
                    return
                }
            }

            Log.d("**","Requested update starting")

            // Set the user interface to indicate refreshing is in progress
            setViewCardButtonEnabled(false, root)

            // The model reports results through two callbacks, one for card details and one for
            // photo and signature; each receives a result and a completed flag, and completed
            // restores the idle UI before the result is handled.
            model.requestCardUpdate(
                detailsCallback = details@{ status, completed ->
                    // The model outlives this fragment; a result that comes after it left is dropped.
                    if (!isAdded) return@details
                    if (completed) {
                        Log.d("**","Request done")
                        // Stops the pull-to-refresh spinner started by the swipe gesture.
                        swipeRefreshLayout.isRefreshing = false
                        setViewCardButtonEnabled(true, root)
                    }
                    when (status) {
                        is APIRequestResult.Success -> {
                            // The label is lowercased with an English locale so the lookup does
                            // not depend on the device locale; if the details or the status are
                            // null, only the button reset above happens.
                            model.cardDetails?.cardStatus?.lowercase(Locale.ENGLISH)?.let { cardStatus ->

                                when (APECCardStatus.getStatusForLabel(cardStatus)) {
                                    // If the card is still valid, update the user interface with the updated information
                                    APECCardStatus.INTERIM, APECCardStatus.FINAL -> {
                                        Log.d("**","Refresh successful, updating")
                                        // Redraws every field using the current isConnected value
                                        // for the status label.
                                        setDetailsFromViewModel(root, isConnected)
                                    }

                                    // Otherwise, wipe the user's personal information so they can only reset their password
                                    APECCardStatus.EXPIRED, APECCardStatus.CANCELLED -> {
                                        // An expired or cancelled card is handed to the host to
                                        // wipe stored data, with a title and message for the user.
                                        mListener?.onDataWipeRequired(
                                            resources.getString(R.string.card_no_longer_valid_title),
                                            resources.getString(R.string.card_no_longer_valid_message)
                                        )
                                    }

                                    // In all other cases (e.g. unprocessed), just kick the user back to the login page
                                    else -> {
                                        // Any other status logs out and passes the alert title and
                                        // message to the login screen as intent extras.
                                        kickOutToLogin(
                                            resources.getString(R.string.unknown_card_status_title),
                                            resources.getString(R.string.unknown_card_status_message)
                                        )
                                    }
                                }
                            }
                        }
                        is APIRequestResult.NotFound -> {
                            // The user's details could not be found, so wipe the user's
                            // data and trigger the kick out to the login page
                            Log.d("**","Catastrophic error on refresh, triggering kickout")
                            // A NotFound result also goes to the host for a data wipe, but with
                            // the user-no-longer-valid texts.
                            mListener?.onDataWipeRequired(
                                resources.getString(R.string.user_no_longer_valid_title),
                                resources.getString(R.string.user_no_longer_valid_message)
                            )
                        }
                        is APIRequestResult.Error -> {
                            Log.d("**","Refresh failed")
                            // Display error
                            context?.let {ctx ->
                                val builder = AlertDialog.Builder(ctx)
                                builder.setTitle(resources.getString(R.string.refresh_failed_title))
                                // The message starts with a fixed prefix and a colon. A non-blank
                                // server message wins and goes through the friendly-message
                                // lookup; otherwise a status code is used, then the exception's
                                // message, then the exception's text. With none of these, the
                                // whole message, prefix included, is replaced by the
                                // unexpected-error string.
                                var message = String.format("%s: ", resources.getString(R.string.fatal_error_with_request))
                                if (status.message.isNullOrBlank()) {
                                    if (status.code != null) {
                                        val errorCodeMessage = APECErrorMessageLookup.getFriendlyMessageForStatusCode(status.code)
                                        // The looked-up resource is used as a format string with
                                        // the code as its argument; if the resource has no
                                        // placeholder, the code is simply dropped, since
                                        // String.format ignores extra arguments.
                                        message += String.format(resources.getString(errorCodeMessage), status.code)
                                    } else if (status.exception != null) {
                                        val exceptionMessage = status.exception.message
                                        if (exceptionMessage != null) {
                                            val errorCodeMessage = APECErrorMessageLookup.getFriendlyMessageForError(exceptionMessage)
                                            message += resources.getString(errorCodeMessage)
                                        } else {
                                            // With no exception message, the exception's own
                                            // toString is shown in brackets after the generic
                                            // text.
                                            message += String.format("%s (%s)", resources.getString(R.string.unexpected_error), status.exception.toString())
                                        }
                                    } else {
                                        message = resources.getString(R.string.unexpected_error)
                                    }
                                } else {
                                    val errorMessage = APECErrorMessageLookup.getFriendlyMessageForError(status.message)
                                    message += resources.getString(errorMessage)
                                }
                                builder.setMessage(message)

                                // A null listener means OK only dismisses the dialog.
                                builder.setNeutralButton(resources.getString(R.string.ok), null)
                                builder.show()
                            }
                        }
                    }
                },
                imageCallback = images@{ status, completed ->
                    if (!isAdded) return@images
                    if (completed) {
                        Log.d("**","Request done")
                        // The image request restores the button on completion the same way, so
                        // whichever callback reports completion re-enables it.
                        swipeRefreshLayout.isRefreshing = false
                        setViewCardButtonEnabled(true, root)
                    }

                    when (status) {
                        is APIRequestResult.Success, is APIRequestResult.NotFound -> {
                            Log.d("**","Image request successful, updating")
                            setImagesFromViewModel(root)
                        }
                        is APIRequestResult.Error -> {
                            // Display error
                            context?.let { ctx ->
                                val builder = AlertDialog.Builder(ctx)
                                // The error text is built by the same rules as the details error,
                                // but under the image-refresh title.
                                builder.setTitle(resources.getString(R.string.image_refresh_failed_title))
                                var message = String.format("%s: ", resources.getString(R.string.fatal_error_with_request))
                                if (status.message.isNullOrBlank()) {
                                    if (status.code != null) {
                                        val errorCodeMessage = APECErrorMessageLookup.getFriendlyMessageForStatusCode(status.code)
                                        message += String.format(resources.getString(errorCodeMessage), status.code)
                                    } else if (status.exception != null) {
                                        val exceptionMessage = status.exception.message
                                        if (exceptionMessage != null) {
                                            val errorCodeMessage = APECErrorMessageLookup.getFriendlyMessageForError(exceptionMessage)
                                            message += resources.getString(errorCodeMessage)
                                        } else {
                                            message += String.format("%s (%s)", resources.getString(R.string.unexpected_error), status.exception.toString())
                                        }
                                    } else {
                                        message = resources.getString(R.string.unexpected_error)
                                    }
                                } else {
                                    val errorMessage = APECErrorMessageLookup.getFriendlyMessageForError(status.message)
                                    message += resources.getString(errorMessage)
                                }
                                builder.setMessage(message)

                                builder.setNeutralButton(resources.getString(R.string.ok), null)
                                builder.show()
                            }
                        }
                    }

                }
            )
        }
    }

    /**
     * Disable view card button and change text/styling to indicate the refresh is in progress
     */
    private fun setViewCardButtonEnabled(enabled: Boolean, root: View) {
        // Disable/enable the view card button to indicate refresh status and update its style
        if (enabled) {
            // Idle state: the icon is scaled to 15% of its intrinsic size, for example 200 by 160
            // pixels becomes 30 by 24. The bounds must be set because setCompoundDrawables, unlike
            // its WithIntrinsicBounds variant, draws using the drawable's bounds.
            root.findViewById<Button>(R.id.buttonViewCard).let {
                it.isEnabled = true
                it.text = resources.getString(R.string.view_card)

                val icon = resources.getDrawable(R.drawable.image_viewcard_icon, null)
                val pxWidth = (icon.intrinsicWidth * 0.15).toInt()
                val pxHeight = (icon.intrinsicHeight * 0.15).toInt()
                icon.setBounds(0, 0, pxWidth, pxHeight)

                // The icon sits below the label, as the bottom compound drawable.
                it.setCompoundDrawables(null, null, null, icon)
                it.setPadding(resources.getDimension(R.dimen.view_card_button_padding).toInt(),
                    resources.getDimension(R.dimen.view_card_button_padding).toInt(),
                    resources.getDimension(R.dimen.view_card_button_padding).toInt(),
                    resources.getDimension(R.dimen.view_card_button_padding).toInt()
                )
                it.compoundDrawablePadding = resources.getDimension(R.dimen.view_card_icon_padding).toInt()
            }

            // Hides the separate progress bar that the updating state makes visible.
            root.findViewById<ProgressBar>(R.id.progressBarViewCard).let {
                it.visibility = View.GONE
            }
        } else if (!enabled) {
            root.findViewById<Button>(R.id.buttonViewCard).let {
                it.isEnabled = false
                it.text = resources.getString(R.string.updating)

                // Updating state: the progress bar is made visible and its indeterminate drawable
                // is scaled to 45% and drawn as the button's bottom drawable. Example: 48 pixels
                // times 0.45 is 21.6, which toInt truncates to 21.
                val progressBar = root.findViewById<ProgressBar>(R.id.progressBarViewCard)
                progressBar.visibility = View.VISIBLE
                val indeterminateIcon = progressBar.indeterminateDrawable
                val pxWidth = (indeterminateIcon.intrinsicWidth * 0.45).toInt()
                val pxHeight = (indeterminateIcon.intrinsicHeight * 0.45).toInt()
                indeterminateIcon.setBounds(0, 0, pxWidth, pxHeight)

                it.setCompoundDrawables(null, null, null, indeterminateIcon)
                // The updating state uses separate left, top and bottom padding dimensions, so the
                // label and the spinner line up differently from the idle state's even padding.
                it.setPadding(resources.getDimension(R.dimen.view_card_refresh_icon_left_padding).toInt(),
                    resources.getDimension(R.dimen.view_card_refresh_icon_top_padding).toInt(),
                    resources.getDimension(R.dimen.view_card_icon_padding).toInt(),
                    resources.getDimension(R.dimen.view_card_refresh_icon_padding).toInt()
                )
                it.compoundDrawablePadding = resources.getDimension(R.dimen.view_card_icon_padding).toInt()
            }
        }
    }

    /**
     * Update all on-screen personal details from the activity's ViewModel
     *
     * @param root          the fragment's view
     * @param networkAvailable whether network is available or not
     */
    private fun setDetailsFromViewModel(root: View, networkAvailable : Boolean) {
        // Set the user's names
        root.findViewById<TextView>(R.id.valueName).let { nameView ->
            activity?.let {
                // The family name is uppercased and the given name has its first letter
                // capitalized. Example: last name smith and first name jane give "SMITH, Jane";
                // only a family name gives "SMITH"; only a given name gives "Jane"; neither gives
                // empty text.
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)

                val familyName = model.cardDetails?.lastName
                val givenName = model.cardDetails?.firstName

                if (!familyName.isNullOrBlank() && !givenName.isNullOrBlank()) {
                    val familyNameFormatted = familyName?.uppercase(Locale.ENGLISH)
                    val givenNameFormatted = givenName?.capitalize()
                    val nameFormatted = String.format("%s, %s", familyNameFormatted, givenNameFormatted)
                    nameView.text = nameFormatted
                } else if (!familyName.isNullOrBlank() && givenName.isNullOrBlank()) {
                    val familyNameFormatted = familyName?.uppercase(Locale.ENGLISH)
                    val nameFormatted = String.format("%s", familyNameFormatted)
                    nameView.text = nameFormatted
                } else if (familyName.isNullOrBlank() && !givenName.isNullOrBlank()) {
                    val givenNameFormatted = givenName?.capitalize()
                    val nameFormatted = String.format("%s", givenNameFormatted)
                    nameView.text = nameFormatted
                } else {
                    nameView.text = ""
                }

            }
        }

        root.findViewById<TextView>(R.id.valueSex).let { sexView ->
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)
                // The sex is set only when it is non-blank; otherwise the view keeps whatever text
                // it already had.
                model.cardDetails?.sex?.let { gender ->
                    if (!gender.isNullOrBlank()) {
                        val genderFormatted = gender.uppercase(Locale.ENGLISH)
                        sexView.text = genderFormatted
                    }
                }
            }
        }

        root.findViewById<TextView>(R.id.valueEconomy).let { economyView ->
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)

                val homeEconomy = model.cardDetails?.homeEconomy
                val homeEconomyFormatted = homeEconomy?.uppercase(Locale.ENGLISH)
                // A null economy sets null text, which a TextView shows as empty.
                economyView.text = homeEconomyFormatted
            }
        }

        root.findViewById<TextView>(R.id.valueDateOfBirth).let { dateOfBirthView ->
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)
                // A blank or missing date of birth leaves the field's previous text in place; a
                // date that cannot be parsed shows the bracketed invalid-date text.
                model.cardDetails?.dateOfBirth?.let { dateOfBirth ->
                    if (!dateOfBirth.isNullOrBlank()){
                        dateOfBirthView.text = formatCardDetailDate(dateOfBirth)
                    }
                }
            }
        }

        root.findViewById<TextView>(R.id.valueDocumentNumber).let { documentNumberView ->
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)

                val cardNumber = model.cardDetails?.cardNumber
                val cardNumberFormatted = cardNumber?.uppercase(Locale.ENGLISH)
                documentNumberView.text = cardNumberFormatted
            }
        }

        root.findViewById<TextView>(R.id.valueExpiryDate).let { expiryDateView ->
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)
                model.cardDetails?.expiryDate?.let { expiryDate ->
                    if (!expiryDate.isNullOrBlank()){
                        expiryDateView.text = formatCardDetailDate(expiryDate)
                    }
                }
            }
        }

        root.findViewById<TextView>(R.id.valuePassportNumber).let { passportNumberView ->
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)

                val passportNumber = model.cardDetails?.passportNumber

                // A missing passport number clears the field rather than leaving old text.
                passportNumberView.text = passportNumber ?: ""
            }
        }

        root.findViewById<TextView>(R.id.labelRefreshDate).let { refreshDateView ->
            // Get the date since last refresh and show to the user
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)
                // The last-refreshed label is shown only when an update date exists; if formatting
                // throws, the same text is built again by plain concatenation.
                model.cardDetails?.updateDate?.let { updateDate ->
                    try {
                        refreshDateView.text = String.format(
                            "%s %s", resources.getString(
                                R.string.last_refreshed),
                            formatLastRefreshedDate(updateDate))
                    } catch (formattingLastRefreshedDate: Exception) {
                        refreshDateView.text = getString(R.string.last_refreshed) + " " + formatLastRefreshedDate(updateDate)
                    }
                }
            }
        }

        // Reset offline/online text to inform user of current status of application
        this.setOnlineStatusText(root, networkAvailable)

        val economiesContainer = root.findViewById<FlexboxLayout>(R.id.economyListContainer)

        // The container is emptied first because this method runs on every successful refresh, and
        // re-adding views would otherwise duplicate them.
        economiesContainer.removeAllViews()

        // One layout-params object is shared by every economy view added below.
        val params = FlexboxLayout.LayoutParams(
            FlexboxLayout.LayoutParams.WRAP_CONTENT,
            FlexboxLayout.LayoutParams.WRAP_CONTENT)

        // Add each economy as its own text view inside the flex box
        activity?.let { act ->
            val model = ViewModelProviders.of(act).get(CardDetailsViewModel::class.java)

            // The list is sorted in place into natural order before display. A null list shows one
            // "no economies" view, while an empty list adds nothing at all.
            val economies = model.parseEconomiesList()
            economies?.let {e ->
                e.sort()
                e.forEach {
                    val tv = TextView(act)
                    tv.layoutParams = params
                    // A minimum width keeps short codes in even columns as the flexbox wraps them.
                    tv.minWidth = resources.getDimension(R.dimen.economy_list_min_width).toInt()

                    val econFormatted = it.uppercase(Locale.ENGLISH)

                    tv.text = econFormatted

                    economiesContainer.addView(tv)
                }
            } ?: run {
                val tv = TextView(act)
                tv.text = resources.getString(R.string.no_economies)
                economiesContainer.addView(tv)
            }
        }

        root.findViewById<TextView>(R.id.valueStatus).let { statusView ->
            activity?.let {
                val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)
                // The raw status label is turned into display text by APECCardStatus.
                model.cardDetails?.cardStatus?.let { status ->
                    statusView.text = APECCardStatus.getFormattedStatusForLabel(label = status)
                }

                // Add short status notification based on status of user's card
                model.cardDetails?.expiryDate?.let { expiryDate ->
                    if (!expiryDate.isNullOrBlank() && isWithinExpiryRange(expiryDate)) {
                        // The model supplies a format string for the card's status, which is
                        // filled with the expiry date written with the full month name, then
                        // followed by a "more info" suffix.
                        val cardStatusNotificationString = String.format(model.retrieveNotificationForStatus(), formatFullMonthDate(expiryDate))
                        val notificationMessage = resources.getString(R.string.notification_more_info)
                        notificationStrings.add(
                            String.format(
                                "%s %s",
                                cardStatusNotificationString,
                                notificationMessage
                            )
                        )
                    }
                }
            }
        }

        // The same 28-day offline check as in requestCardUpdate runs here, so opening or redrawing
        // the screen offline with stale data also forces the logout dialog.
        if (this.hasExceededOfflineDayLimit()) {
            context?.let {ctx ->
                val builder = AlertDialog.Builder(ctx)
                builder.setTitle(resources.getString(R.string.offline_date_too_old_title))
                builder.setCancelable(false)
                builder.setMessage(resources.getString(R.string.offline_date_too_old_message))
                // If 'OK' is pressed, kick the user out back to login
                builder.setNeutralButton(resources.getString(R.string.ok)){_, _ ->
                    this.kickOutToLogin()
                }
                builder.show()
            }
        }
    }

    // If the user hasn't refreshed in some time, we don't want to let them look for 'too long'
    // without forcing themselves to log out at least once per sync period.
    // Returns true if we are past the offline mode date
    private fun hasExceededOfflineDayLimit(): Boolean {
        // Online always counts as within the limit. Offline, the result is true only when the
        // update date parses and is more than 28 days old; a missing model, a missing date or an
        // unparseable date all give false.
        if (this.isConnected) {
            return false
        } else {
            // Get the date since last refresh
            activity?.let { ctx ->
                val model = ViewModelProviders.of(ctx).get(CardDetailsViewModel::class.java)
                model.cardDetails?.updateDate?.let { updateDate ->
                    // Calculate the difference
                    try {
                        // Z is quoted, so it is matched as a literal letter rather than as a zone,
                        // and the time zone is set to UTC so the text is read as UTC.
                        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                        formatter.timeZone = TimeZone.getTimeZone("UTC")
                        val date = formatter.parse(updateDate)
                        date?.let {
                            val diff = Date().time - it.getTime()
                            // 28 days is 2,419,200,000 ms. Example: 29 days gives
                            // 2,505,600,000, which is over the limit, so true; exactly 28 days is
                            // not greater, so false.
                            if (diff > TimeUnit.DAYS.toMillis(APECConstants.MAXIMUM_OFFLINE_NUMBER_OF_DAYS)) {
                                //greater than 28 days
                                println("date is too long in the past")
                                return true
                            }
                            println("date is OK")
                            return false
                        }
                    }  catch (e: ParseException) {
                        println("couldn't parse the date, so we should just abort this function")
                        return false
                    }
                }
            }
        }

        return false
    }

    /**
     * Check if the expiry date is within 90 days of the current date (i.e. about to expire)
     *
     * @return  True if expiry date is within 90 days, False otherwise
     */
    private fun isWithinExpiryRange(dateString: String): Boolean {
        // The expiry date is parsed as local midnight and the difference is expiry minus now.
        // Example: 30 days ahead is 2,592,000,000 ms, below 7,776,000,000 (90 days), so true. A
        // date already past gives a negative difference and also returns true.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // A date in another form is not within range, as the display shows it as invalid.
        val date = try { formatter.parse(dateString) } catch (e: ParseException) { null }
        date?.let {
            val diff = it.time - Date().time
            if (diff < TimeUnit.DAYS.toMillis(APECConstants.EXPIRY_RANGE_DAYS)) {
                return true
            }
            return false
        }

        return false
    }

    /**
     * Update all on-screen images from the activity's ViewModel
     *
     * @param root the fragment's view
     */
    fun setImagesFromViewModel(root: View) {
        // Public because it runs both from the coroutine in onCreateView and from the image
        // callback; either way it hides the image progress bar and sets both image views.
        activity?.let {
            val model = ViewModelProviders.of(it).get(CardDetailsViewModel::class.java)

            val photo = root.findViewById<ImageView>(R.id.imageCardPhoto)
            val signature = root.findViewById<ImageView>(R.id.imageCardSignature)

            root.findViewById<ProgressBar>(R.id.progressBarImages).visibility = View.GONE

            if (model.cardPhoto != null) {
                photo.setImageBitmap(model.cardPhoto)
            } else {
                // A missing bitmap shows a flat grey colour resource as the image.
                photo.setImageResource(R.color.APEC_accentGrey)
            }

            if (model.cardSignature != null) {
                signature.setImageBitmap(model.cardSignature)
            } else {
                signature.setImageResource(R.color.APEC_accentGrey)
            }
        }
    }

    /**
     * Update text/color of text at bottom of screen to show connection status.
     *
     * @param root          the fragment's view
     * @param isConnected   whether network is available or not
     */
    fun setOnlineStatusText(root: View, isConnected: Boolean) {
        // The refresh-date label is recoloured along with the status label, green when online and
        // red when offline.
        val onlineStatus = root.findViewById<TextView>(R.id.labelRefreshStatus)
        val refreshDate = root.findViewById<TextView>(R.id.labelRefreshDate)

        if (isConnected) {
            onlineStatus.text = resources.getString(R.string.online)
            onlineStatus.setTextColor(resources.getColor(R.color.APEC_green))
            refreshDate.setTextColor(resources.getColor(R.color.APEC_green))
        } else if (!isConnected) {
            onlineStatus.text = resources.getString(R.string.offline)
            onlineStatus.setTextColor(resources.getColor(R.color.APEC_red))
            refreshDate.setTextColor(resources.getColor(R.color.APEC_red))
        }
    }

    private fun displayFullPhoto(imageToDisplay: Bitmap) {
        context?.let {
            // The dialog uses the DialogBackground style and has no title; the close icon in
            // view_photo_full is its only built-in dismiss control, and the same bitmap instance
            // is shown at full size.
            val dialog = Dialog(it, R.style.DialogBackground)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.view_photo_full)

            val photo = dialog.findViewById<ImageView>(R.id.imageFullscreenPhoto)
            photo.setImageBitmap(imageToDisplay)

            val closeButton = dialog.findViewById<ImageView>(R.id.imageIconClose)
            closeButton.setOnClickListener{
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Check whether the active network offers a usable transport.
     *
     * @param context   A reference to the handler context
     *
     * @return true if connected, false otherwise.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        // The check has three steps: no active network, or no capabilities for it, returns false;
        // otherwise any of Wi-Fi, cellular, VPN or Ethernet counts as connected. It checks
        // transport type only, not whether the network has validated internet access.
        Log.d("**","Checking network availability")
        val connService = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connService.getActiveNetwork()
        if (activeNetwork == null) {
            // Device isn't connected to any network
            return false
        }

        val cap = connService.getNetworkCapabilities(activeNetwork)
        if (cap == null) {
            // Device isn't able to connect to active network
            return false
        }

        // Just need a general connection, not access to a particular WiFi network so check all transports (cellular, Wifi, etc)
        return if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            true
        } else false
    }

    /**
     * Register for network updates so we can react to user loss/recovery of connection
     *
     * @param context   A reference to the handler context
     */
    private fun registerForNetworkUpdates(context: Context) {
        // Register for network updates
        val connService = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // The request names only the Wi-Fi transport, so onAvailable and onLost fire for Wi-Fi
        // networks; changes on other transports are picked up only by isNetworkAvailable on the
        // next resume.
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        connService.registerNetworkCallback(req, networkCallback)
    }

    /**
     * ConnectivityManager calls these methods off the main thread, so the label update is posted
     * to the main dispatcher, while isConnected is written directly; the view is captured at
     * callback time and skipped when absent.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            Log.d("**","Network lost")
            // Another transport, such as mobile data, may still be up.
            val connected = activity?.let { isNetworkAvailable(it) } ?: false
            this@CardDetailsFragment.isConnected = connected
            this@CardDetailsFragment.view?.let {
                GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                    this@CardDetailsFragment.setOnlineStatusText(it, connected)
                }
            }
        }

        override fun onAvailable(network: Network) {
            Log.d("**","Network available")
            this@CardDetailsFragment.isConnected = true
            this@CardDetailsFragment.view?.let {
                GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                    this@CardDetailsFragment.setOnlineStatusText(it, true)
                }
            }
        }
    }

    /**
     * Convert field date (i.e. yyyy-mm-dd) to UI date (i.e. dd MMM yy e.g. 01 Jan 99)
     *
     * @param dateString    The date to convert
     *
     * @return  Either the formatted date, or an error message
     */
    private fun formatCardDetailDate(dateString: String): String {
        // Input is year-month-day and output is two-digit day, short English month and two-digit
        // year. DateFormat.parse ignores any text after the date, and unparseable input returns
        // the invalid-date string in brackets.
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val displayFormatter = SimpleDateFormat("dd MMM yy", Locale.ENGLISH)

            var sourceDate = formatter.parse(dateString)
            sourceDate?.let {
                return displayFormatter.format(it).capitalize()
            }
            return ""
        } catch (e: ParseException) {
            return String.format("(%s)", resources.getString(R.string.invalid_date))
        }

    }

    /**
     * Convert field date (i.e. yyyy-mm-dd) to UI date (e.g. 30 December 2020)
     *
     * @param dateString The date to convert
     *
     * @return Either the formatted date, or an error message
     */
    private fun formatFullMonthDate(dateString: String): String {
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            // MMMM gives the full English month name with a four-digit year; errors are handled
            // the same way as in formatCardDetailDate.
            val displayFormatter = SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH)

            var sourceDate = formatter.parse(dateString)
            sourceDate?.let {
                return displayFormatter.format(sourceDate)
            }
            return ""
        } catch (e: ParseException) {
            return String.format("(%s)", resources.getString(R.string.invalid_date))
        }

    }

    /**
     * Custom date format for date displayed for 'last refreshed' field
     *
     * @param dateString The date to convert
     *
     * @return Either the formatted date, or an error message
     */
    private fun formatLastRefreshedDate(dateString: String): String {
        try {
            // Parse the date assuming UTC
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            // Parsed as UTC and shown in the device's zone in 12-hour form with an AM or PM
            // marker. Example: 23:30 UTC on a device at UTC+10 shows as 9:30AM on the following
            // day.
            val displayFormatter = SimpleDateFormat("dd MMMM yyyy h:mma", Locale.ENGLISH)
            displayFormatter.timeZone =TimeZone.getDefault()

            var sourceDate = formatter.parse(dateString)
            sourceDate?.let {
                return displayFormatter.format(sourceDate)
            }
            return ""
        } catch (e: ParseException) {
            return String.format("(%s)", resources.getString(R.string.invalid_date))
        }

    }

    private fun kickOutToLogin(alertTitle: String? = null, alertMessage: String? = null) {
        // Logout runs first, so the session ends even when there is no context to start the login
        // screen from.
        DataManager.logout()

        // Fall back if for some reason the context was lost
        context?.let {
            val intent = Intent(it, LoginActivity::class.java)
            // Clearing the task together with the new-task flag removes every earlier activity, so
            // back cannot return to the card screens; the alert texts travel only when they are
            // given, under the keys alertTitle and alertMessage.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            if (alertTitle != null) {
                intent.putExtra("alertTitle", alertTitle)
            }
            if (alertMessage != null) {
                intent.putExtra("alertMessage", alertMessage)
            }
            startActivity(intent)
        }
    }

    private fun SpannableString.setLinkSpan(text: String, url: String) {
        // Only the first match is linked. The text must appear in the string, because indexOf
        // returns -1 otherwise and setSpan rejects a negative start; a click opens the url with
        // ACTION_VIEW.
        val start = this.indexOf(text)
        val end = start + text.length
        this.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    /**
     * Registered as a field so it exists before the fragment is created, which the activity result
     * API requires; the granted flag is ignored.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()
        ) { _: Boolean ->
        }

    /**
     * Actions the host activity carries out for this fragment: showing the card, and wiping stored
     * data with an alert title and message.
     */
    interface OnFragmentInteractionListener {
        fun onViewCardButtonPressed()

        fun onDataWipeRequired(alertTitle: String, alertMessage: String)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment CardDetailsFragment.
         */
        fun newInstance() =
            CardDetailsFragment()
    }
}
