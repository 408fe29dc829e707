/*
 * Enums and parcelable address parameters used by GooglePayConfiguration; Gson writes the enum
 * constants by name in JudoActivity's Google Pay request.
 */
package com.talrono.judokit.android.model.googlepay

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

enum class GooglePayEnvironment { TEST, PRODUCTION }

enum class GooglePayPriceStatus { ESTIMATED, FINAL }

enum class GooglePayAddressFormat { MIN }

@Parcelize
data class GooglePayBillingAddressParameters(val format: GooglePayAddressFormat, val isPhoneNumberRequired: Boolean) : Parcelable

@Parcelize
data class GooglePayShippingAddressParameters(val allowedCountryCodes: Array<String>?, val isPhoneNumberRequired: Boolean) : Parcelable
