package com.ralvirex.premiumapp3.services

import com.ralvirex.premiumapp3.events.EVENT_LOG_OUT
import com.ralvirex.premiumapp3.feed.GetAppBookingById
import com.ralvirex.premiumapp3.feed.GetBookingList
import com.ralvirex.premiumapp3.feeddata.AppEvent
import com.ralvirex.premiumapp3.feeddata.BookingContent
import com.ralvirex.premiumapp3.utils.Bus
import org.greenrobot.eventbus.Subscribe

/**
 * The user's bookings by id, as last fetched or updated by events.
 */
object BookingListController {

    /**
     * Bookings are keyed by bookingId. Fetches replace an entry whole, while events change only
     * its status.
     */
    val bookings = mutableMapOf<Int, BookingContent>()

    init {
        Bus.registerSubscriber(this)
    }

    fun getBooking(bookingId: Int) = bookings[bookingId]

    /** The first fetch makes the booking list attempted, whatever its outcome, and starts the events cycle. */
    fun sendGetBookingList() {
        GetBookingList.perform { result ->
            result?.forEach { bookings[it.bookingId] = it }
            // This is set whatever the result, so MainActivity.onStart does not retry a failed
            // fetch until log-out resets the flag.
            ServiceController.bookingListAttempted = true
            EventController.startEventsCycle()
        }
    }

    fun sendCheckBookingStatus(bookingId: Int) {
        GetAppBookingById.perform(bookingId) { result ->
            result?.bookingContent?.let { bookings[it.bookingId] = it }
        }
    }

    fun updateBookings(events: List<AppEvent>) {
        for (event in events)
            // Events for bookings not in the map are ignored. A null event status overwrites the
            // stored status.
            bookings[event.bookingId]?.status = event.status
    }

    @Subscribe
    fun handle(event: EVENT_LOG_OUT) {
        bookings.clear()
        // Resetting the flag lets MainActivity.onStart fetch the list again after the next
        // sign-in.
        ServiceController.bookingListAttempted = false
    }
}
