/*
 * Hosts the screens in fragmentContainer and is the visible end of the bus. From onStart to onStop
 * it is registered with Bus and PresentationController and marks ServiceController as running;
 * from onResume to onPause it lets EventController display. It opens notification intents, shows
 * toast events in a banner, and turns payment states into screens or toasts.
 */
package com.ralvirex.premiumapp3.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ralvirex.premiumapp3.R
import com.ralvirex.premiumapp3.events.EVENT_PAYMENT_STATE
import com.ralvirex.premiumapp3.events.EVENT_UI_PROCESS_APP_EVENT_LIST
import com.ralvirex.premiumapp3.events.EVENT_UI_SHOW_TOAST
import com.ralvirex.premiumapp3.receivers.FirebaseMsgController
import com.ralvirex.premiumapp3.services.BookingListController
import com.ralvirex.premiumapp3.services.EventController
import com.ralvirex.premiumapp3.services.PaymentController
import com.ralvirex.premiumapp3.services.PaymentController.PaymentState
import com.ralvirex.premiumapp3.services.PresentationController
import com.ralvirex.premiumapp3.services.ProfileController
import com.ralvirex.premiumapp3.services.ServiceController
import com.ralvirex.premiumapp3.ui.fragments.ThreeDSecureFragment
import com.ralvirex.premiumapp3.utils.Bus
import com.ralvirex.premiumapp3.utils.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.Subscribe
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The main window: a container for the app's screens and for the toast banner.
 */
class MainActivity : AppCompatActivity(), KoinComponent {

    private val presentationController: PresentationController by inject()
    /**
     * A property initializer registers the launcher before the activity starts, as AndroidX
     * requires; PaymentController.takeJudoPayment uses it, and its result returns through
     * onGooglePayResult.
     */
    private val googlePayLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        PaymentController.onGooglePayResult(it)
    }
    /**
     * Holds the pending hide task, so a newer toast can cancel an older toast's hide.
     */
    private var toastTimer: TimerTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onResume follows onNewIntent, so storing the intent lets handleNotificationIntent read
        // the new notification's extras instead of the launch intent's.
        setIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Subscribing and registering come before setRunning(true), because setRunning runs the
        // queued postWhenRunning blocks, which may need the bus and the screens.
        Bus.registerSubscriber(this)
        presentationController.register(this)
        ServiceController.setRunning(true)
        // Fetches the list once per login: the fetch's callback sets bookingListAttempted and
        // EVENT_LOG_OUT clears it, so later onStart calls skip this until the next log-out.
        if (ProfileController.isLoggedIn() && !ServiceController.isBookingListAttempted())
            BookingListController.sendGetBookingList()
    }

    override fun onResume() {
        super.onResume()
        // A notification's intent is handled once the screen is registered and can show dialogs
        handleNotificationIntent(intent)
        EventController.onReadyToDisplayEvents()
        EventController.startEventsCycle()
    }

    override fun onPause() {
        // Turns EventController's display flag off as the activity leaves the foreground; onResume
        // turns display back on.
        EventController.isReadyToDisplay = false
        super.onPause()
    }

    override fun onStop() {
        // Undoes onStart: running goes false first, so postWhenRunning queues blocks again, and
        // then the screens and bus are unregistered.
        ServiceController.setRunning(false)
        EventController.stopEventProcessing()
        presentationController.register(null)
        Bus.unregisterSubscriber(this)
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is built in code with one log-out item.
        menu.add(Menu.NONE, R.id.menuLogOut, Menu.NONE, R.string.log_out)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menuLogOut) return super.onOptionsItemSelected(item)
        // Removes the profile and posts EVENT_LOG_OUT, which clears BookingListController's
        // bookings and its attempted flag.
        ProfileController.logOut()
        return true
    }

    private fun handleNotificationIntent(intent: Intent) {
        // A missing or non-Int booking id returns at once.
        val bookingId = intent.extras?.get(FirebaseMsgController.EVENT_BOOKING_ID) as? Int ?: return
        // Removed so the same intent is not handled again on the next onResume.
        intent.removeExtra(FirebaseMsgController.EVENT_BOOKING_ID)
        // The rate action shows the rating dialog; any other action refreshes that booking's
        // status.
        if (intent.action == FirebaseMsgController.EVENT_RATE_BOOKING)
            presentationController.showBookingCompleteRatingDialogs(bookingId)
        else
            BookingListController.sendCheckBookingStatus(bookingId)
    }

    @Subscribe
    fun handle(event: EVENT_UI_SHOW_TOAST) {
        val banner = requireViewById<View>(R.id.toastBanner)
        requireViewById<TextView>(R.id.toastTitle).text = event.title
        requireViewById<TextView>(R.id.toastMessage).text = event.message
        // event.colour is a colour resource id, such as R.color.red, resolved here to a colour
        // value.
        banner.setBackgroundColor(ContextCompat.getColor(this, event.colour))
        banner.visibility = View.VISIBLE
        // Cancelling the earlier hide keeps a second toast up for its own full duration: if B
        // arrives while A is showing, A's hide is dropped and the banner hides one B duration
        // after B.
        toastTimer?.cancel()
        toastTimer = Timer.schedule(event.duration.toLong(), false) { banner.visibility = View.GONE }
    }

    @Subscribe
    fun handle(event: EVENT_UI_PROCESS_APP_EVENT_LIST) {
        EventController.handleEvents()
    }

    @Subscribe
    fun handle(event: EVENT_PAYMENT_STATE) {
        // A payment page is done once its payment moves on (a check, a failure, a timeout or a new page)
        if (event.state != PaymentState.PageLoadStarted && event.state != PaymentState.PageLoadFinished)
            presentationController.close(ThreeDSecureFragment.TAG)
        // A new page state first closes any earlier 3-D Secure screen through the check above and
        // then opens a fresh one; FailedTransaction likewise closes the page before its red toast,
        // and states not named here only close it.
        when (event.state) {
            PaymentState.AppInitiatedPurchase -> PaymentController.takeJudoPayment(this, googlePayLauncher)
            PaymentState.ThreeDSecurePage -> presentationController.showThreeDSecurePage()
            PaymentState.FailedTransaction ->
                EVENT_UI_SHOW_TOAST(R.string.payment_failed_title, R.string.payment_failed_info, R.color.red, 5000)
            PaymentState.TimeoutTransactionStatus ->
                EVENT_UI_SHOW_TOAST(R.string.payment_timeout_title, R.string.payment_timeout_info, R.color.red, 5000)
            else -> Unit
        }
    }
}
