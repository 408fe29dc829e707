/*
 * Pays for a booking at its end with the chosen payment method, card security code and tip;
 * browserHeight and browserWidth go with the request, and the answer is a PayAtEndResult.
 */
package com.ralvirex.premiumapp3.feed

import com.ralvirex.premiumapp3.feeddata.PayAtEndResult
import com.ralvirex.premiumapp3.utils.Tasks

class PayAtEnd(
    val bookingId: Int,
    val browserHeight: Int,
    val browserWidth: Int,
    val paymentMethod: Int,
    val cv2: String?,
    val tip: Double
) : Tasks<PayAtEndResult>(PayAtEndResult::class.java) {
    companion object {
        fun perform(bookingId: Int, browserHeight: Int, browserWidth: Int, paymentMethod: Int, cv2: String?, tip: Double) =
            PayAtEnd(bookingId, browserHeight, browserWidth, paymentMethod, cv2, tip).execute()
    }
}
