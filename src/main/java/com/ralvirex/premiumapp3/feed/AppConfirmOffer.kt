package com.ralvirex.premiumapp3.feed

import com.ralvirex.premiumapp3.feeddata.AppConfirmOfferResult
import com.ralvirex.premiumapp3.utils.Tasks

/** Accepts the driver's offer for a booking; the answer says how the booking is paid for. */
class AppConfirmOffer(val bookingId: Int, val cv2: String?) : Tasks<AppConfirmOfferResult>(AppConfirmOfferResult::class.java) {
    companion object {
        /**
         * There is no callback. PlaceBookingController subscribes to this class on the bus. cv2
         * may be null.
         */
        fun perform(bookingId: Int, cv2: String?) = AppConfirmOffer(bookingId, cv2).execute()
    }
}
