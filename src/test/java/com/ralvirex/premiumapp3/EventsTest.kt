/*
 * Robolectric tests for the events poll, which asks the server for "/api/GetAppEventsForUser" on a
 * timer and turns new events into toasts, dialogs and booking status changes. Each test queues
 * events with event(...), then counts polls from server.requests and checks what reached the user.
 * Toasts are caught by a Bus subscriber that is registered before signing in and unregistered
 * after each test. Timers run on virtual main-looper time through idleFor. Real sleeps and await
 * give background work time to finish. A normal poll comes every 30 s and a turbo poll every 5 s.
 */
package com.ralvirex.premiumapp3

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.ralvirex.premiumapp3.events.EVENT_UI_SHOW_TOAST
import com.ralvirex.premiumapp3.feeddata.BookingStatus
import com.ralvirex.premiumapp3.services.BookingListController
import com.ralvirex.premiumapp3.services.EventController
import com.ralvirex.premiumapp3.services.PlaceBookingController
import com.ralvirex.premiumapp3.services.PreferencesController
import com.ralvirex.premiumapp3.ui.fragments.PayAtEndFragment
import com.ralvirex.premiumapp3.ui.fragments.RateBookingFragment
import com.ralvirex.premiumapp3.utils.Bus
import java.time.Duration
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest : AppTestBase() {

    /**
     * Records each EVENT_UI_SHOW_TOAST posted on the Bus as (title, message, colour), in the order
     * they arrive.
     */
    class Toasts {
        val shown = mutableListOf<Triple<String, String, Int>>()

        @Subscribe
        fun handle(event: EVENT_UI_SHOW_TOAST) {
            shown += Triple(event.title, event.message, event.colour)
        }
    }

    private val toasts = Toasts()
    /**
     * Recomputed on every read, so it gives the number of event polls the server has seen up to
     * that moment.
     */
    private val polls get() = server.requests.count { it == "/api/GetAppEventsForUser" }

    @Before
    fun listen() {
        Bus.registerSubscriber(toasts)
        signIn()
    }

    @After
    fun stopListening() = Bus.unregisterSubscriber(toasts)

    /** Lets [seconds] of main-looper time pass and checks how many polls the server has seen. */
    private fun assertPollsAfter(seconds: Long, expected: Int) {
        // Fires the main-looper timers due within that virtual time but does not wait for the
        // requests they start, so the sleep and await follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Thread.sleep(300)
        // The await lets a late request arrive, and the exact comparison after it still fails if
        // one poll too many was made.
        await { polls >= expected }
        assertEquals(expected, polls)
    }

    /** Runs the next normal poll and lets its events reach the user. */
    private fun poll(lastTimeStamp: Long) {
        // polls + 1 is read before any time passes, so one 30 s period must yield exactly one more
        // poll.
        assertPollsAfter(30, polls + 1)
        // The cursor moves to the newest timestamp the poll handled, so reaching it shows the
        // poll's events were processed and not merely requested.
        await { PreferencesController.lastEventUpdate == lastTimeStamp }
        Thread.sleep(300)
        idle()
    }

    @Test
    fun cyclePollsFromCursorKeepsChangedEventsAndUpdatesBookings() {
        booking(1, "Confirmed")
        booking(2, "Dispatched")
        PreferencesController.lastEventUpdate = 100
        startMain()
        // The first poll runs as the screen starts, so the events below only arrive with the next
        // one.
        await { polls == 1 }
        event(2, 9, "Cancelled", 50)
        event(1, 1, "Confirmed", 200, priority = 1)
        event(1, 4, "Dispatched", 300, priority = 2)
        event(2, 4, "Dispatched", 400, priority = 1)
        // The newest queued timestamp is 400, so the cursor ends there.
        poll(400)
        // The event at 50 is older than the cursor of 100, Confirmed repeats booking 1's status
        // and booking 2 is already Dispatched, so only booking 1's move to Dispatched is shown.
        assertEquals(listOf("Vehicle dispatched"), toasts.shown.map { it.first })
        assertEquals(BookingStatus.Dispatched, BookingListController.getBooking(1)!!.status)
    }

    @Test
    fun eachEventKindReachesTheUser() {
        (10..23).forEach { booking(it, "Confirmed") }
        val activity = startMain()
        await { polls == 1 }
        val blue = R.color.blue_message
        val red = R.color.red
        // Each event has its own booking (10 to 22), so every one of them is a change.
        event(10, 2, "DriverOffer", 1)
        event(11, 3, "Pending", 2)
        event(12, 4, "Dispatched", 3)
        event(13, 5, "Dispatched", 4)
        event(14, 6, "Arrived", 5)
        event(15, 9, "Cancelled", 6, details = """{"isNoDriverAvailable":true}""")
        event(16, 9, "Cancelled", 7, details = """{"cancellationReason":"CancelledByAgent","cancellationCharge":4,"currency":"GBP"}""")
        event(17, 9, "Cancelled", 8)
        event(18, 10, "NoFare", 9, details = """{"cancellationCharge":3,"currency":"GBP"}""")
        event(19, 10, "NoFare", 10)
        event(20, 12, "PaymentRequired", 11, details = """{"currency":"GBP","amountTaken":5,"amountRemaining":7.5}""")
        event(21, 11, "PaymentRequired", 12)
        event(22, 8, "Completed", 13)
        poll(13)
        // Comparing as a set ignores order. Thirteen events yield eleven toasts, because booking
        // 21's PaymentRequired opens the pay-at-end screen and booking 22's Completed opens the
        // rating dialog instead.
        assertEquals(setOf(
            Triple("Driver allocated", "A driver has been allocated to your booking.", blue),
            Triple("Booking re-sent", "The driver declined; your booking has been sent to another driver.", blue),
            Triple("Vehicle dispatched", "Your vehicle is on its way to the pickup.", blue),
            Triple("Driver on the way", "Your driver will come to you after their current job.", blue),
            Triple("Vehicle arrived", "Your vehicle has arrived: Red, Prius, AB12", blue),
            Triple("No drivers available", "Sorry, no drivers were available, so your booking has been cancelled.", blue),
            Triple("Booking cancelled", "A cancellation fee of £4.00 has been charged.", red),
            Triple("Booking cancelled by the operator", "Your booking has been cancelled.", red),
            Triple("No fare", "A cancellation fee of £3.00 has been charged.", red),
            Triple("No fare", "Your booking has been cancelled.", red),
            Triple("Partial payment", "£5.00 was paid; £7.50 remains to be paid.", red),
        ), toasts.shown.toSet())
        // The banner shows the last toast posted.
        val (title, message, colour) = toasts.shown.last()
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.toastBanner).visibility)
        assertEquals(title, activity.requireViewById<TextView>(R.id.toastTitle).text)
        assertEquals(message, activity.requireViewById<TextView>(R.id.toastMessage).text)
        // The colour resource is resolved before it is compared with the banner's ColorDrawable,
        // which holds a colour int.
        assertEquals(ContextCompat.getColor(app, colour), (activity.requireViewById<View>(R.id.toastBanner).background as ColorDrawable).color)

        // The rating dialog was opened by booking 22's Completed event.
        val dialog = (activity.supportFragmentManager.findFragmentByTag(RateBookingFragment.TAG) as DialogFragment).dialog as AlertDialog
        dialog.requireViewById<RatingBar>(R.id.rateBookingRating).rating = 4f
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { bookings.ratings[22] == 4 }

        // A second PaymentRequired arrives while booking 21's pay-at-end screen is still open.
        event(23, 11, "PaymentRequired", 14)
        poll(14)
        val payAtEnd = activity.supportFragmentManager.fragments.filter { it.tag == PayAtEndFragment.TAG }
        // Only one pay-at-end fragment exists, and it is still for booking 21.
        assertEquals(listOf(21), payAtEnd.map { it.requireArguments().getInt("booking_id") })
    }

    @Test
    fun offersOfCancelledOrPlacedBookingsAndEventsBeforeTheScreenIsReady() {
        booking(30, "Confirmed")
        booking(31, "Confirmed")
        // Booking 31 is marked as being placed before the screen exists.
        PlaceBookingController.start(31, "123")
        // Created and started but not resumed, so the screen is not ready for events.
        val main = buildMain().create().start()
        await { polls == 1 }
        event(30, 2, "DriverOffer", 1)
        // Booking 30 is cancelled on the server after its offer was queued.
        bookings.user(USER).bookings[30]!!.addProperty("status", "Cancelled")
        event(31, 2, "DriverOffer", 2)
        poll(2)
        // The cancelled booking's offer is dropped, while the placed booking's offer waits in the
        // queue until the screen is ready.
        await { EventController.appEventQueue.map { it.bookingId } == listOf(31) }
        assertTrue(toasts.shown.isEmpty())

        // Once resumed, the queued offer is confirmed through "/api/AppConfirmOffer", placing ends
        // and the queue empties.
        main.resume()
        await { !PlaceBookingController.isActive() }
        assertTrue("/api/AppConfirmOffer" in server.requests)
        assertTrue(EventController.appEventQueue.isEmpty())
    }

    @Test
    fun turboAndNormalPeriodsAndLogOutStopsPolling() {
        booking(40, "Confirmed")
        val main = buildMain().setup()
        await { polls == 1 }
        // Twenty-nine seconds after the first poll no second poll has been made, and the thirtieth
        // second brings it.
        assertPollsAfter(29, 1)
        assertPollsAfter(1, 2)
        EventController.startTurboEventTimer()
        // Turbo mode polls at once and then every 5 s.
        assertPollsAfter(0, 3)
        assertPollsAfter(5, 4)
        EventController.stopTurboEventsCycle()
        // Once turbo stops, no poll comes within 5 s. The next one comes 30 s after the last turbo
        // poll.
        assertPollsAfter(5, 4)
        assertPollsAfter(25, 5)

        // Paused, the screen still polls but holds the events in the queue.
        main.pause()
        event(40, 4, "Dispatched", 1)
        poll(1)
        assertFalse(EventController.appEventQueue.isEmpty())
        shadowOf(main.get()).clickMenuItem(R.id.menuLogOut)
        // Logging out empties the queue.
        assertTrue(EventController.appEventQueue.isEmpty())
        // The sixth poll was the one at 176, so the count stays at 6 through 60 s: polling has
        // stopped.
        assertPollsAfter(60, 6)
    }
}
