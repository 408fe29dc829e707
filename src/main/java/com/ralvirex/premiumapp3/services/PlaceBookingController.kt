package com.ralvirex.premiumapp3.services

import com.ralvirex.premiumapp3.events.EVENT_UI_USER_EVENT_MESSAGE
import com.ralvirex.premiumapp3.feed.AppConfirmOffer
import com.ralvirex.premiumapp3.feeddata.AppEventType
import com.ralvirex.premiumapp3.utils.Bus
import org.greenrobot.eventbus.Subscribe

/**
 * A booking being placed: when its driver offer arrives the offer is confirmed, and the answer
 * starts the pay-at-start payment, if any.
 */
object PlaceBookingController {

    /**
     * This is non-null while a placed booking waits for its driver offer, and only that booking's
     * offer gets confirmed.
     */
    private var bookingId: Int? = null
    private var cv2: String? = null

    init {
        Bus.registerSubscriber(this)
    }

    fun isActive() = bookingId != null

    /** Called once the booking has been sent, with the card security code the user gave. */
    fun start(bookingId: Int, cv2: String?) {
        this.bookingId = bookingId
        this.cv2 = cv2
    }

    fun bookingPlaced() {
        bookingId?.let { BookingListController.sendCheckBookingStatus(it) }
        // This is cleared after the status check is sent, so later offers for the same booking are
        // ignored.
        bookingId = null
        cv2 = null
    }

    @Subscribe
    fun handle(event: EVENT_UI_USER_EVENT_MESSAGE) {
        // Offers for other bookings, or arriving when no booking is being placed, fail this check
        // and are dropped.
        if (event.appEvent.eventType == AppEventType.DriverOffered && event.appEvent.bookingId == bookingId)
            AppConfirmOffer.perform(event.appEvent.bookingId, cv2)
    }

    @Subscribe
    fun handle(event: AppConfirmOffer) {
        val content = event.payload?.content
        // If both come, the purchase is handled before the 3-D Secure page. A missing payload or
        // content counts as placed.
        when {
            content?.appInitiatedPurchase != null -> PaymentController.startInAppPurchase(event)
            // The payload cannot be null here, because content was read from it.
            content?.threeDSecureResult != null -> PaymentController.startThreeDSecurePurchase(event.payload!!)
            else -> bookingPlaced()
        }
    }
}
