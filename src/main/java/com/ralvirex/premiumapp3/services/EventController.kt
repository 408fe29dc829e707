/*
 * Polls for app events about the user's bookings on a timer, keeps them in a queue and turns each
 * one into toasts, dialogs or screens. startEventsCycle schedules a repeating task that calls
 * getEvents and then handleEvents. getEvents appends each new batch and trims the queue to at most
 * one important event per booking. handleEvents drains the queue once isReady holds and the UI has
 * called onReadyToDisplayEvents. Driver-offer and vehicle-arrived events also get a booking lookup
 * before the drain. The singleton's flags, timer and queue are shared by all of these calls and
 * are reset together on logout.
 */
package com.ralvirex.premiumapp3.services

import com.ralvirex.premiumapp3.ApplicationInstance
import com.ralvirex.premiumapp3.R
import com.ralvirex.premiumapp3.events.EVENT_LOG_OUT
import com.ralvirex.premiumapp3.events.EVENT_UI_PROCESS_APP_EVENT_LIST
import com.ralvirex.premiumapp3.events.EVENT_UI_SHOW_TOAST
import com.ralvirex.premiumapp3.events.EVENT_UI_USER_EVENT_MESSAGE
import com.ralvirex.premiumapp3.feed.GetAppBookingById
import com.ralvirex.premiumapp3.feed.GetAppEventsForUser
import com.ralvirex.premiumapp3.feed.cache.CheckGetRecentAddressesForLocationCache
import com.ralvirex.premiumapp3.feeddata.AppEvent
import com.ralvirex.premiumapp3.feeddata.AppEventType
import com.ralvirex.premiumapp3.feeddata.BookingContent
import com.ralvirex.premiumapp3.feeddata.BookingStatus
import com.ralvirex.premiumapp3.feeddata.CancellationCharge
import com.ralvirex.premiumapp3.feeddata.NoFareCharge
import com.ralvirex.premiumapp3.feeddata.PartialPayment
import com.ralvirex.premiumapp3.utils.Bus
import com.ralvirex.premiumapp3.utils.PaymentUtility
import com.ralvirex.premiumapp3.utils.Timer
import com.ralvirex.premiumapp3.utils.UiUtility
import com.google.gson.Gson

import java.util.LinkedList
import java.util.TimerTask

import org.greenrobot.eventbus.Subscribe
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal object EventController : KoinComponent {

    /**
     * Normal polling period in milliseconds (30 s); startEventsCycle uses it when turbo mode is
     * off.
     */
    private const val REFRESH_EVENT_PERIOD = 30000L
    /**
     * Turbo polling period in milliseconds (5 s), used while turboMode is true.
     */
    private const val REFRESH_SHORT_EVENT_PERIOD = 5000L

    /**
     * Resolved lazily through Koin on first use, so the container must be started before any
     * method that shows or checks screens runs.
     */
    private val presentationController: PresentationController by inject()

    /**
     * True while a polling task is scheduled. startEventsCycle uses it to avoid rescheduling a
     * cycle that is already running.
     */
    private var isActive = false
    /**
     * Gates the drain in handleEvents. It is set by onReadyToDisplayEvents and cleared on logout.
     */
    internal var isReadyToDisplay = false
    private var timer: TimerTask? = null
    /**
     * Remembers the current polling speed. It also supplies the default argument of
     * startEventsCycle, so callers that omit turboMode keep the current speed.
     */
    private var turboMode = false
    /**
     * Stays true until the first drain in handleEvents. While true, isImportantEvent keeps every
     * Cancelled and NoFare event whatever the booking's stored status.
     */
    private var firstEventCheck = true

    /**
     * Filled by getEvents, trimmed by trimEvents, emptied after processing in handleEvents and
     * cleared on logout.
     */
    internal val appEventQueue = LinkedList<AppEvent>()

    init {
        // Registration lets the @Subscribe handler below receive logout events from the bus.
        Bus.registerSubscriber(this)
    }

    @Subscribe
    fun handle(event: EVENT_LOG_OUT) {
        // Resets every piece of per-user state, so the next login starts with a fresh cycle, a
        // first-check pass and an empty queue.
        stopEventProcessing()
        firstEventCheck = true
        isReadyToDisplay = false
        appEventQueue.clear()
    }

    fun onReadyToDisplayEvents() {
        // Setting the flag before calling handleEvents lets events already queued be shown at once
        // instead of waiting for the next timer tick.
        isReadyToDisplay = true
        handleEvents()
    }

    fun startEventsCycle(
            turboMode: Boolean = EventController.turboMode,
            doImmediateRequest: Boolean = true,
            fromFirebase: Boolean = false) {

        // A new task is scheduled only when nothing is running, the speed changes, or the call
        // comes from a push. For example, an active 30 s cycle followed by startTurboEventTimer
        // reschedules at 5 s. Calling stopTurboEventsCycle on a non-turbo cycle that is already
        // active does nothing.
        if (isReady() && (!isActive || EventController.turboMode != turboMode || fromFirebase)) {
            EventController.turboMode = turboMode
            isActive = true

            // The old task is cancelled first, so at most one polling task exists at a time.
            timer?.cancel()

            val refreshRate = if (EventController.turboMode) REFRESH_SHORT_EVENT_PERIOD else REFRESH_EVENT_PERIOD
            // With doImmediateRequest false, the first poll waits one full period, for example
            // 30000 ms after leaving turbo mode.
            val initialDelay = if (doImmediateRequest) 0L else refreshRate

            timer = Timer.schedule(initialDelay, refreshRate) {
                getEvents()
                handleEvents()
            }
        }
    }

    fun startTurboEventTimer() {
        // Switches to the 5 s period and polls immediately.
        startEventsCycle(true)
    }

    fun stopTurboEventsCycle() {
        // Returns to the 30 s period without an immediate poll.
        startEventsCycle(false, doImmediateRequest = false)
    }

    fun stopEventProcessing() {
        isActive = false
        timer?.cancel()
    }

    /**
     * All four conditions must hold: the service is running, preferences are loaded, a user is
     * logged in, and the booking list has been attempted. The cycle, the fetch and the drain all
     * check this.
     */
    internal fun isReady(): Boolean {
        return ServiceController.isRunning() &&
                ServiceController.isPreferencesLoaded() &&
                ProfileController.isLoggedIn() &&
                ServiceController.isBookingListAttempted()
    }

    internal fun getEvents() {

        if (!isReady()) return

        // Only events after the stored timestamp are requested. A null or empty result changes
        // nothing.
        GetAppEventsForUser.perform(PreferencesController.lastEventUpdate) { result ->
            result?.let {
                when(it.size) {
                    0 -> Unit
                    else -> {
                        // The cursor advances to the timestamp of the batch's last element, so the
                        // next request starts after it.
                        PreferencesController.lastEventUpdate = it.last().timeStamp

                        // The new batch is appended, then the whole queue is trimmed.
                        appEventQueue.addAll(it)
                        trimEvents()
                        EVENT_UI_PROCESS_APP_EVENT_LIST()
                    }
                }
            }
        }
    }

    internal fun handleEvents() {

        // Only these two types need the booking's current state, so they are copied out before the
        // queue may be cleared below.
        val driverOfferEvents = appEventQueue.filter { it.eventType == AppEventType.DriverOffered || it.eventType == AppEventType.VehicleArrived }

        for (event in driverOfferEvents) {

            // The lookup is asynchronous. The callback can remove the event from the queue, or
            // show its toast directly when the booking is in the local list.
            GetAppBookingById.perform(event.bookingId) { result ->
                result?.let {
                        it.bookingContent?.let {
                            when (it.status) {
                                BookingStatus.Rejected, BookingStatus.Cancelled, BookingStatus.Failed -> {
                                    // An offer or arrival for a booking that has already ended is
                                    // dropped from the queue.
                                    appEventQueue.remove(event)
                                }
                                else -> {
                                    if (BookingListController.bookings.containsKey(it.bookingId)) {
                                        if (event.eventType == AppEventType.VehicleArrived)
                                            performVehicleArrivedLogic(it)
                                        // While a booking is being placed, driver offers are left to PlaceBookingController.
                                        if (event.eventType == AppEventType.DriverOffered &&
                                                it.status == BookingStatus.DriverOffer &&
                                                !PlaceBookingController.isActive())
                                            performDriverOfferedLogic(event)
                                    }
                                }
                            }
                        }
                }
            }
        }

        // The synchronous drain: every queued event is processed in order, then the queue is
        // emptied. The first drain also ends the first-check pass.
        if (isReady() && isReadyToDisplay) {
            firstEventCheck = false

            for (event in appEventQueue)
                processAppEvent(event)

            appEventQueue.clear()
        }
    }

    /**
     * True only when no booking is being placed and none of the three booking screens for this id
     * is on the back stack. In those cases the screen itself already shows the status.
     */
    private fun isBookingNotShown(bookingId: Int): Boolean {
        return !PlaceBookingController.isActive() &&
                !presentationController.isOnBackStack("AwaitingDriverFragment", bookingId) &&
                        !presentationController.isOnBackStack("BookingConfirmationFragment", bookingId) &&
                                !presentationController.isOnBackStack("BookingDetailsFragment", bookingId)
    }

    private fun isBookingTimedOut(bookingId: Int): Boolean {
        return PreferencesController.isBookingTimedOut(bookingId)
    }

    private fun isImportantEvent(event: AppEvent): Boolean {

        // On the first pass, cancellations and no-fare events always count. Location updates
        // always count, since they have no status change to compare.
        if ((firstEventCheck && (event.eventType == AppEventType.Cancelled || event.eventType == AppEventType.NoFare)) || event.eventType == AppEventType.LocationUpdate) return true

        // The event counts only if its status differs from the stored booking's status. A booking
        // missing from the list gives a null old status, so any event for it counts.
        val oldBooking = BookingListController.getBooking(event.bookingId)

        val oldStatus = oldBooking?.status
        val newStatus = event.status

        if(newStatus == oldStatus)
            return false
        else
            return true
    }

    private fun performDriverOfferedLogic(appEvent: AppEvent) {
        // A booking already marked timed out in preferences gets no offer toast.
        if (isBookingTimedOut(appEvent.bookingId)) {
            // Do not show driver offered event if booking times out locally.
            return
        }

        EVENT_UI_SHOW_TOAST(R.string.notification_booking_driver_offered_title, R.string.notification_booking_driver_offered_info, R.color.blue_message, 5000)
    }

    private fun performDriverRejectedLogic(appEvent: AppEvent) {
        if (isBookingTimedOut(appEvent.bookingId)) {
            // Do not show driver rejected event if booking times out locally.
            return
        }

        EVENT_UI_SHOW_TOAST(R.string.notification_booking_driver_rejected_title, R.string.notification_booking_driver_rejected_info, R.color.blue_message, 5000)
    }

    private fun performFollowOnDriverAssigned(appEvent: AppEvent) {

        if (isBookingNotShown(appEvent.bookingId)) {

            EVENT_UI_SHOW_TOAST(R.string.notification_booking_dispatched_title, R.string.booking_status_fob_assigned, R.color.blue_message, 15000)
        }
    }

    private fun performBookingDispatchedLogic(appEvent: AppEvent) {

        if (isBookingNotShown(appEvent.bookingId)) {

            EVENT_UI_SHOW_TOAST(R.string.notification_booking_dispatched_title_new, R.string.notification_booking_dispatched_info_new, R.color.blue_message, 15000)
        }
    }

    private fun performBookingCancelledLogic(appEvent: AppEvent) {

        // The status refresh is sent even when a booking is being placed; only the toast is
        // skipped in that case.
        BookingListController.sendCheckBookingStatus(appEvent.bookingId)

        if (PlaceBookingController.isActive()) return

        try {

            // Event details are JSON. A parse failure or other exception is recorded to
            // Crashlytics instead of being thrown.
            val cancellationCharge = Gson().fromJson(appEvent.details, CancellationCharge::class.java)

            val cancelledByAgent = "CancelledByAgent" == cancellationCharge.cancellationReason

            val charge = cancellationCharge.cancellationCharge ?: 0.0

            var isNoDriverAvailable = false
            // A null flag is treated as false.
            cancellationCharge.isNoDriverAvailable?.let {
                isNoDriverAvailable = it
            }

            if (isNoDriverAvailable) {
                // Use a specific message for this cancellation reason.

                EVENT_UI_SHOW_TOAST(R.string.notification_booking_cancelled_no_drivers_title, R.string.notification_booking_cancelled_no_drivers_body, R.color.blue_message, 5000)

            } else {
                // Use default messages for all other cancellation reasons.

                val title = if (cancelledByAgent) R.string.notification_booking_cancelled_title else R.string.notification_booking_cancelled_remote_title

                val context = ApplicationInstance.context
                val titleText = context.getString(title)
                // A charge of 2.5, for example, produces the fee warning with the formatted
                // amount. A missing charge becomes 0.0 and produces the generic cancelled message.
                val infoText = if (charge > 0.0)
                    context.getString(R.string.cancel_fee_warning, SettingsController.getCurrencyFormattedString(cancellationCharge.currency, charge))
                else
                    context.getString(R.string.event_booking_cancelled_msg)

                EVENT_UI_SHOW_TOAST(titleText, infoText, R.color.red, 5000)
            }

        } catch (ex: Exception) {
            CrashlyticsController.recordException(ex)
        }

    }

    private fun performBookingNoFareLogic(appEvent: AppEvent) {

        BookingListController.sendCheckBookingStatus(appEvent.bookingId)

        try {

            // Uses the same charge fields and message rules as a cancellation, but this path has
            // no check for an active booking placement.
            val cancellationCharge = Gson().fromJson(appEvent.details, NoFareCharge::class.java)

            val charge = cancellationCharge.cancellationCharge ?: 0.0

            val context = ApplicationInstance.context

            val titleText = context.getString(R.string.notification_booking_no_fare_title)

            val infoText = if (charge > 0.0)
                context.getString(R.string.cancel_fee_warning, SettingsController.getCurrencyFormattedString(cancellationCharge.currency, charge))
            else
                context.getString(R.string.event_booking_cancelled_msg)

            EVENT_UI_SHOW_TOAST(titleText, infoText, R.color.red, 5000)


        } catch (ex: Exception) {
            CrashlyticsController.recordException(ex)
        }

    }

    private fun performBookingCompletedLogic(appEvent: AppEvent) {

        val bookingId = appEvent.bookingId

        BookingListController.sendCheckBookingStatus(bookingId)

        // The location cache is cleared before the recent-address requests are sent.
        CheckGetRecentAddressesForLocationCache.clear()
        AddressController.sendGetRecentAddresses()
        AddressController.sendGetRecentAddressesForLocation()

        // The loyalty state is cleared after each completed trip.
        LoyaltyController.clear()

        when {
            // The rating dialog is suppressed while payment, booking placement or a rating screen
            // is in progress.
            PayAtEndController.isActive() ||
                    PlaceBookingController.isActive() ||
                    presentationController.isOnBackStack("RateBookingFragment") ->
                Unit

            else -> presentationController.showBookingCompleteRatingDialogs(bookingId)
        }
    }

    private fun performPartialPaymentLogic(appEvent: AppEvent) {

        try {

            var priceString = ""

            val partialPayment = Gson().fromJson(appEvent.details, PartialPayment::class.java)

            val currency = partialPayment.currency ?: ""
            val amountTaken = partialPayment.amountTaken ?: 0.0
            val amountRemaining = partialPayment.amountRemaining ?: 0.0

            val context = ApplicationInstance.context

            val title = context.getString(R.string.notification_partial_payment_title)

            // The formatted amounts are filled in only when the currency and both amounts are
            // present and non-zero. Otherwise the toast goes out with priceString as initialised.
            // No duration is passed, so the toast's default applies.
            if (currency.isNotEmpty() && amountTaken != 0.0 && amountRemaining != 0.0) {
                val amountTakenStr = PaymentUtility.getFormattedPrice(currency, amountTaken)
                val amountRemainingStr = PaymentUtility.getFormattedPrice(currency, amountRemaining)

                priceString = String.format(context.getString(R.string.notification_partial_payment_info), amountTakenStr, amountRemainingStr)
            }

            EVENT_UI_SHOW_TOAST(title, priceString, R.color.red)

        } catch (ex: Exception) {
            CrashlyticsController.recordException(ex)
        }

    }

    private fun performPaymentRequiredLogic(appEvent: AppEvent) {

        val bookingFragment = presentationController.findFragmentByTag("PayAtEndFragment")

        // If a pay-at-end screen is already open, a second one is not shown.
        if (bookingFragment != null) return

        presentationController.showPayAtEndFragment(appEvent.bookingId)
    }

    internal fun performVehicleArrivedLogic(booking: BookingContent) {

        if (isBookingNotShown(booking.bookingId)) {

            val vehicleDetails = UiUtility.getVehicleDetails(booking)

            // The message varies with whether the booking yields vehicle details.
            val message = if (vehicleDetails.isEmpty())
                ApplicationInstance.context.getString(R.string.notification_booking_vehicle_arrived_no_info)
            else
                ApplicationInstance.context.getString(R.string.notification_booking_vehicle_arrived_info, vehicleDetails)

            val title = ApplicationInstance.context.getString(R.string.notification_booking_vehicle_arrived_title)

            EVENT_UI_SHOW_TOAST(title, message, R.color.blue_message, 15000)
        }

    }

    private fun processAppEvent(appEvent: AppEvent) {

        // Every event is posted to the UI first. Types not listed below, such as VehicleArrived
        // and LocationUpdate, get only this message.
        EVENT_UI_USER_EVENT_MESSAGE(appEvent)

        when (appEvent.eventType) {
            AppEventType.FollowOnDriverAssigned -> performFollowOnDriverAssigned(appEvent)
            AppEventType.DriverOffered -> performDriverOfferedLogic(appEvent)
            AppEventType.DriverRejected -> performDriverRejectedLogic(appEvent)
            AppEventType.Dispatched -> performBookingDispatchedLogic(appEvent)
            AppEventType.Cancelled -> performBookingCancelledLogic(appEvent)
            AppEventType.NoFare -> performBookingNoFareLogic(appEvent)
            AppEventType.Completed -> performBookingCompletedLogic(appEvent)
            AppEventType.PaymentRequired -> performPaymentRequiredLogic(appEvent)
            AppEventType.PartialPayment -> performPartialPaymentLogic(appEvent)
            else -> Unit
        }
    }

    internal fun trimEvents() {

        if (appEventQueue.isEmpty()) return

        // Events with priority 0 are discarded. Sorting by booking id and then priority, then
        // reversing, puts each booking's highest-priority event first. Because the sort is stable,
        // the later-appended event wins ties after the reverse. For example, booking 7 with
        // priorities 2 and 5 keeps the 5.
        val prioritisedEvents = appEventQueue
                .filter { it.priority != 0 }
                .sortedWith(compareBy({ it.bookingId }, { it.priority }))
                .reversed()

        // Keep one event per booking.
        val keyset = mutableSetOf<Int>()
        val trimmedEvents = mutableListOf<AppEvent>()

        for(event in prioritisedEvents){
            // add returns false for an id already seen, so only the first, highest-priority event
            // per booking is kept.
            if (keyset.add(event.bookingId))
                trimmedEvents.add(event)
        }

        appEventQueue.clear()

        val importantEvents = mutableListOf<AppEvent>()

        for(event in trimmedEvents)
            // Importance is judged against BookingListController's booking before updateBookings
            // receives this batch below.
            if (isImportantEvent(event))
                importantEvents.add(event)

        appEventQueue.addAll(importantEvents)

        // Every trimmed event is passed on, including ones that were not important enough to stay
        // in the queue.
        BookingListController.updateBookings(trimmedEvents)
    }

}
