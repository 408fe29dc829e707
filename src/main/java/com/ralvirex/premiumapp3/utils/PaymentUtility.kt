/*
 * Formats an amount in a currency by passing both straight to SettingsController.
 */
package com.ralvirex.premiumapp3.utils

import com.ralvirex.premiumapp3.services.SettingsController

object PaymentUtility {
    fun getFormattedPrice(currencyCode: String, amount: Double): String =
        SettingsController.getCurrencyFormattedString(currencyCode, amount)
}
