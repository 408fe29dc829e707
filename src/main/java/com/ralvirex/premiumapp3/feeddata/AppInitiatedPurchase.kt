package com.ralvirex.premiumapp3.feeddata

/**
 * A payment the app takes itself while a booking is confirmed or paid at the end.
 */
class AppInitiatedPurchase(
    val paymentProvider: Provider?,
    val paymentMethod: Method?,
    val paymentType: Type?,
    val amount: Double?,
    val currency: String?,
    val token: String?,
    val cardHolderName: String?,
    val cardType: Int?,
    val judoAuthorization: JudoAuthorization?,
    val reference: String?,
    val clientSecret: String?
) {
    /** The payment kit's references and gateway token for this payment. */
    class JudoAuthorization(val consumerReference: String?, val paymentReference: String?, val token: String?)

    /**
     * Gson matches these by constant name, so renaming one breaks parsing. When judoAuthorization
     * is present, TalroNoController requires both of its references to be non-null.
     */
    enum class Provider { TalroNo, PayPal, Stripe }

    enum class Method { CreditCard, GooglePay }

    enum class Type { Payment, PreAuth }
}
