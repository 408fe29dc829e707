/*
 * Runs a Google Pay payment or pre-auth. onCreate reads the Judo from the Intent and asks the
 * Google Pay sheet for a token. It posts the token with the contact fields to the gateway on a
 * worker thread, then finishes with a result code on the UI thread.
 */
package com.talrono.judokit.android

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.wallet.PaymentsClient
import com.talrono.judokit.android.model.PaymentWidgetType
import com.talrono.judokit.android.service.JudoGateway
import com.talrono.judokit.android.service.gson
import kotlin.concurrent.thread

/**
 * Google Pay for the GOOGLE_PAY and PRE_AUTH_GOOGLE_PAY widgets: takes a payment token from the Google Pay sheet and
 * sends it to the gateway; finishes with PAYMENT_SUCCESS, PAYMENT_ERROR or PAYMENT_CANCELLED.
 */
class JudoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails with NullPointerException when the Intent has no JUDO_OPTIONS extra.
        val judo = intent.getParcelableExtra<Judo>(JUDO_OPTIONS)!!
        val request = mapOf(
            "configuration" to judo.googlePayConfiguration, "amount" to judo.amount,
            "allowedCardNetworks" to judo.supportedCardNetworks,
        )
        val token = PaymentsClient.loadPaymentData(gson.toJson(request)) ?: return finishWith(PAYMENT_CANCELLED)
        // PRE_AUTH_GOOGLE_PAY posts to preauths; every other type, GOOGLE_PAY included, posts to
        // payments.
        val path = if (judo.paymentWidgetType == PaymentWidgetType.PRE_AUTH_GOOGLE_PAY) "preauths" else "payments"
        thread {
            val reply = JudoGateway.post(this, judo, path, mapOf(
                "googlePayToken" to token, "emailAddress" to judo.emailAddress,
                "phoneCountryCode" to judo.phoneCountryCode, "mobileNumber" to judo.mobileNumber,
            ))
            // Only the exact result string Success counts; a transport failure comes back as
            // result Error and so gives PAYMENT_ERROR.
            runOnUiThread { finishWith(if (reply.result == "Success") PAYMENT_SUCCESS else PAYMENT_ERROR) }
        }
    }

    private fun finishWith(resultCode: Int) {
        setResult(resultCode)
        finish()
    }
}
