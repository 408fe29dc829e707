package com.ralvirex.premiumapp3.feed.paypal

import com.ralvirex.premiumapp3.utils.Tasks

/** Asks the server to capture an approved PayPal order and settle the booking's transaction. */
class CheckOrderStatus(val orderId: String?, val referenceId: String?) : Tasks<TakePayPalPayment.Order>(TakePayPalPayment.Order::class.java) {
    companion object {
        /**
         * Both ids may be null. The answer parses into the same Order shape that TakePayPalPayment
         * uses.
         */
        fun perform(orderId: String?, referenceId: String?) = CheckOrderStatus(orderId, referenceId).execute()
    }
}
