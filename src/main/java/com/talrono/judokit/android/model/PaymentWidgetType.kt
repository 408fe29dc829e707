package com.talrono.judokit.android.model

/**
 * Both pre-auth types post to "preauths"; the other types post to "payments".
 */
enum class PaymentWidgetType { CARD_PAYMENT, PRE_AUTH, GOOGLE_PAY, PRE_AUTH_GOOGLE_PAY }

/** Card widgets pay with a saved card token in the background; the others open JudoActivity. */
fun PaymentWidgetType.isCardPaymentWidget() = this == PaymentWidgetType.CARD_PAYMENT || this == PaymentWidgetType.PRE_AUTH
