/*
 * Wraps the order-creation request and reads the returned order's status and links. Every getter
 * goes through payload, so each yields null or false until an answer has arrived.
 */
package com.ralvirex.premiumapp3.feed.paypal

import com.ralvirex.premiumapp3.services.data.PayPalPaymentData
import com.ralvirex.premiumapp3.services.wallets.PayPalController
import com.ralvirex.premiumapp3.utils.Tasks

/**
 * Creates a PayPal order for a payment; the answer is the order. Here isSuccess means the order
 * completed at once.
 */
class TakePayPalPayment(val paymentData: PayPalPaymentData) : Tasks<TakePayPalPayment.Order>(Order::class.java) {

    class Link(val rel: String?, val url: String)

    class Order(val id: String?, val referenceId: String?, val status: String?, val links: List<Link>?)

    /**
     * Read from PayPalController when the task is built, so a token must be fetched first; a later
     * token change does not reach this task.
     */
    val authorization = PayPalController.authorizationToken

    val id get() = payload?.id
    val referenceId get() = payload?.referenceId
    val isCreated get() = payload?.status == "CREATED"
    val isPayerActionRequired get() = payload?.status == "PAYER_ACTION_REQUIRED"
    /**
     * Each link getter takes the first link with a matching rel, or null when the order has none.
     */
    val approveLink get() = payload?.links?.firstOrNull { it.rel == "approve" }
    val payerActionLink get() = payload?.links?.firstOrNull { it.rel == "payer-action" }

    /**
     * For example, state SUCCESS with status "CREATED" gives false; that case is identified by
     * isCreated or isPayerActionRequired instead.
     */
    override val isSuccess: Boolean
        get() = state == State.SUCCESS && payload?.status == "COMPLETED"

    companion object {
        fun perform(paymentData: PayPalPaymentData) = TakePayPalPayment(paymentData).execute()
    }
}
