/*
 * Fetches one booking by id; perform hands onResult a Result, or null, and the Result's
 * bookingContent may itself be null.
 */
package com.ralvirex.premiumapp3.feed

import com.ralvirex.premiumapp3.feeddata.BookingContent
import com.ralvirex.premiumapp3.utils.Tasks

class GetAppBookingById(val bookingId: Int) : Tasks<GetAppBookingById.Result>(Result::class.java) {
    class Result(val bookingContent: BookingContent?)

    companion object {
        fun perform(bookingId: Int, onResult: (Result?) -> Unit) = GetAppBookingById(bookingId).execute(onResult)
    }
}
