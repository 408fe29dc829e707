// Stand-in for the Google Pay payment sheet (Play services wallet), a billing service that can't be had here:
// it answers "cancelled" unless a test's own call sets the token it hands out next.
package com.google.android.gms.wallet

/**
 * Play services returns a Task of PaymentData that completes later; this stub answers at once with
 * a token string.
 */
object PaymentsClient {
    /** The token the next sheet hands out (once); null: the user cancels. */
    @Volatile
    @JvmStatic
    var nextToken: String? = null

    /** Shows the sheet for a payment data request (JSON); returns the payment token, or null when cancelled. */
    fun loadPaymentData(requestJson: String): String? = nextToken.also { nextToken = null }
}
