package com.talrono.judokit.android.model

/** Outcome of a token payment or pre-auth. */
sealed class JudoPaymentResult {
    data class Success(val receiptId: String) : JudoPaymentResult()
    data class Error(val message: String) : JudoPaymentResult()
    /**
     * Reported when the cardholder left the challenge screen; Error carries the gateway message or
     * an exception text.
     */
    object UserCancelled : JudoPaymentResult()
}
