/*
 * Carries the card and contact fields of one saved-card token payment, which
 * CardTransactionManager posts to the gateway; the Builder copies the value on each setter.
 */
package com.talrono.judokit.android.model

/** The saved card a token payment uses, and its holder. */
data class TransactionDetails(
    val cardToken: String? = null,
    val securityNumber: String? = null,
    val cardHolderName: String? = null,
    val cardType: CardNetwork? = null,
    val email: String? = null,
    val phoneCountryCode: String? = null,
    val mobileNumber: String? = null,
) {
    class Builder {
        private var value = TransactionDetails()
        fun setCardToken(token: String?) = apply { value = value.copy(cardToken = token) }
        /**
         * Sent to the gateway as cv2.
         */
        fun setSecurityNumber(cv2: String?) = apply { value = value.copy(securityNumber = cv2) }
        fun setCardHolderName(name: String) = apply { value = value.copy(cardHolderName = name) }
        /**
         * Required: without it the transaction fails on cardType!! and the listeners receive a
         * JudoPaymentResult.Error.
         */
        fun setCardType(network: CardNetwork) = apply { value = value.copy(cardType = network) }
        fun setEmail(email: String?) = apply { value = value.copy(email = email) }
        fun setPhoneCountryCode(code: String?) = apply { value = value.copy(phoneCountryCode = code) }
        fun setMobileNumber(number: String?) = apply { value = value.copy(mobileNumber = number) }
        fun build() = value
    }
}
