/*
 * Sends rating for bookingId; the answer is read only as Any.
 */
package com.ralvirex.premiumapp3.feed

import com.ralvirex.premiumapp3.utils.Tasks

class RateBooking(val bookingId: Int, val rating: Int) : Tasks<Any>(Any::class.java) {
    companion object {
        fun perform(bookingId: Int, rating: Int) = RateBooking(bookingId, rating).execute()
    }
}
