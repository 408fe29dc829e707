/*
 * PayAtEnd's answer: a 3-D Secure page, an app-taken purchase, or just successPayment and
 * paymentStatus.
 */
package com.ralvirex.premiumapp3.feeddata

class PayAtEndResult(val content: Content) {
    enum class Type { SUCCESS, FAILED }

    class Content(
        val threeDAuthResult: ThreeDSecureResult?,
        val appInitiatedPurchase: AppInitiatedPurchase?,
        val successPayment: Boolean?,
        val paymentStatus: Type?
    )
}
