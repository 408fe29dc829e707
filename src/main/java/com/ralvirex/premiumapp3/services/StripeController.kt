/*
 * One instance lives in a Koin scope: its fields clientSecret and isGooglePay are read by
 * presentPaymentSheet, so they must be set before it is called. When the scope closes,
 * onScopeClose resets them and isCallbackRegistered, so the next scope starts empty.
 */
package com.ralvirex.premiumapp3.services

import androidx.activity.ComponentActivity
import com.ralvirex.premiumapp3.events.EVENT_STRIPE_TAKE_PAYMENT
import com.ralvirex.premiumapp3.utils.OnScopeCallback
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import org.koin.core.scope.Scope
import org.koin.core.scope.ScopeCallback

/**
 * Presents Stripe's payment sheet for a client secret and posts its outcome.
 */
class StripeController : OnScopeCallback, ScopeCallback {

    override var isCallbackRegistered = false
    var clientSecret: String? = null
    var isGooglePay = false

    fun presentPaymentSheet(activity: ComponentActivity, useCase: PresentationController.UseCase) {
        CrashlyticsController.log("Stripe", "presenting the payment sheet for $useCase")
        // Only Completed posts true; a cancel or failure posts false.
        PaymentSheet(activity) { result ->
            EVENT_STRIPE_TAKE_PAYMENT(result is PaymentSheetResult.Completed)
        }.present(clientSecret!!, isGooglePay)
    }

    override fun onScopeClose(scope: Scope) {
        clientSecret = null
        isGooglePay = false
        isCallbackRegistered = false
    }
}
