/*
 * The TypeToken keeps BookingContent as the element type, which List::class.java would lose to
 * erasure; onResult gets the list or null.
 */
package com.ralvirex.premiumapp3.feed

import com.google.gson.reflect.TypeToken
import com.ralvirex.premiumapp3.feeddata.BookingContent
import com.ralvirex.premiumapp3.utils.Tasks

/** The user's bookings. */
class GetBookingList : Tasks<List<BookingContent>>(object : TypeToken<List<BookingContent>>() {}.type) {
    companion object {
        fun perform(onResult: (List<BookingContent>?) -> Unit) = GetBookingList().execute(onResult)
    }
}
