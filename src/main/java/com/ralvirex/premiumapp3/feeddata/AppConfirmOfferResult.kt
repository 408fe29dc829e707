/*
 * Answer to confirming a driver offer; appInitiatedPurchase takes precedence over
 * threeDSecureResult, and neither means no payment step.
 */
package com.ralvirex.premiumapp3.feeddata

class AppConfirmOfferResult(val content: Content) {
    class Content(
        val bookingId: Int,
        val appInitiatedPurchase: AppInitiatedPurchase?,
        val threeDSecureResult: ThreeDSecureResult?
    )
}
