// Stand-in for Stripe's payment sheet (a billing service, not rebuilt here). It answers "failed"
// (unpaid) unless a test's own call sets `nextResult`.
package com.stripe.android.paymentsheet

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()
    object Canceled : PaymentSheetResult()
    class Failed(val error: Throwable) : PaymentSheetResult()
}

class PaymentSheet(private val activity: ComponentActivity, private val callback: (PaymentSheetResult) -> Unit) {

    /** Shows the sheet for [clientSecret]; the result reaches the callback on the main thread. */
    fun present(clientSecret: String, isGooglePay: Boolean) {
        val result = nextResult ?: PaymentSheetResult.Failed(IllegalStateException("No payment taken for $clientSecret"))
        nextResult = null
        Handler(Looper.getMainLooper()).post { if (!activity.isFinishing) callback(result) }
    }

    companion object {
        /** Set by a test's own call only. */
        var nextResult: PaymentSheetResult? = null
    }
}
