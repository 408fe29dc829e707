/*
 * Reads fixed values from app resources on each call, so nothing is cached here. Only serverUrl
 * has a stored override, kept in the private "settings" store.
 */
package com.ralvirex.premiumapp3.services

import android.content.Context
import com.ralvirex.premiumapp3.ApplicationInstance
import com.ralvirex.premiumapp3.R
import java.text.NumberFormat
import java.util.Currency

/**
 * The app's settings: res/values/settings.xml, with the server address overridable.
 */
object SettingsController {

    /**
     * Context and store are fetched on each use, so they depend on ApplicationInstance.context
     * being set.
     */
    private val context get() = ApplicationInstance.context
    private val preferences get() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Any stored value, even a blank one, wins over the resource; only an absent key falls back to
     * settings_server_url.
     */
    var serverUrl: String
        get() = preferences.getString("server_url", null) ?: context.getString(R.string.settings_server_url)
        set(value) = preferences.edit().putString("server_url", value).apply()

    val payPalReturnUrl: String get() = context.getString(R.string.settings_paypal_return_url)
    val payPalCancelUrl: String get() = context.getString(R.string.settings_paypal_cancel_url)
    val isPaymentSandbox: Boolean get() = context.resources.getBoolean(R.bool.settings_payment_sandbox)
    val judoId: String get() = context.getString(R.string.settings_judo_id)
    val appTitle: String get() = context.getString(R.string.app_name)

    fun getAgentCountryCode(): String = context.getString(R.string.settings_agent_country_code)

    /** Countries are "id,ISO code,dial code" rows, e.g. "1,GB,+44". */
    fun getDialCodeFromCountryID(id: Int): String? =
        context.resources.getStringArray(R.array.settings_countries).map { it.split(",") }
            .firstOrNull { it[0].toInt() == id }?.get(2)

    /**
     * Formats in the device locale's currency style; a code such as "EUR" changes only the
     * currency, so 12.5 is shown as euros with the locale's separators, and a null code keeps the
     * locale's currency.
     */
    fun getCurrencyFormattedString(currencyCode: String?, amount: Double): String =
        NumberFormat.getCurrencyInstance().apply {
            // Currency.getInstance throws IllegalArgumentException for a code it does not know.
            currencyCode?.let { currency = Currency.getInstance(it) }
        }.format(amount)
}
