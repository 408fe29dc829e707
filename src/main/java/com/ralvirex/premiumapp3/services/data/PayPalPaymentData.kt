/*
 * TakePayPalPayment's input; every field is required and non-null.
 */
package com.ralvirex.premiumapp3.services.data

class PayPalPaymentData(
    val token: String,
    val currency: String,
    val amount: Double,
    val isPreAuth: Boolean,
    val reference: String
)
