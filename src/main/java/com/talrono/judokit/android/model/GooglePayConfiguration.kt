/*
 * Describes what the Google Pay sheet should ask for. JudoActivity serializes it with Gson as the
 * configuration entry of its request, so enums go out by name, such as TEST or FINAL. The Builder
 * starts from all defaults (TEST environment, FINAL price status, nothing required), and each
 * setter replaces the held value with a copy.
 */
package com.talrono.judokit.android.model

import android.os.Parcelable
import com.talrono.judokit.android.model.googlepay.GooglePayBillingAddressParameters
import com.talrono.judokit.android.model.googlepay.GooglePayEnvironment
import com.talrono.judokit.android.model.googlepay.GooglePayPriceStatus
import com.talrono.judokit.android.model.googlepay.GooglePayShippingAddressParameters
import kotlinx.parcelize.Parcelize

/** What the Google Pay sheet is asked for. */
@Parcelize
data class GooglePayConfiguration(
    val merchantName: String? = null,
    val transactionCountryCode: String? = null,
    val environment: GooglePayEnvironment = GooglePayEnvironment.TEST,
    val isEmailRequired: Boolean = false,
    val isBillingAddressRequired: Boolean = false,
    val billingAddressParameters: GooglePayBillingAddressParameters? = null,
    val isShippingAddressRequired: Boolean = false,
    val shippingAddressParameters: GooglePayShippingAddressParameters? = null,
    val totalPriceStatus: GooglePayPriceStatus = GooglePayPriceStatus.FINAL,
) : Parcelable {
    class Builder {
        private var value = GooglePayConfiguration()
        fun setMerchantName(name: String?) = apply { value = value.copy(merchantName = name) }
        fun setTransactionCountryCode(code: String?) = apply { value = value.copy(transactionCountryCode = code) }
        fun setEnvironment(environment: GooglePayEnvironment) = apply { value = value.copy(environment = environment) }
        fun setIsEmailRequired(required: Boolean) = apply { value = value.copy(isEmailRequired = required) }
        fun setIsBillingAddressRequired(required: Boolean) = apply { value = value.copy(isBillingAddressRequired = required) }
        /**
         * Setting billing address parameters does not turn isBillingAddressRequired on; that flag
         * has its own setter.
         */
        fun setBillingAddressParameters(parameters: GooglePayBillingAddressParameters) = apply { value = value.copy(billingAddressParameters = parameters) }
        fun setIsShippingAddressRequired(required: Boolean) = apply { value = value.copy(isShippingAddressRequired = required) }
        /**
         * Likewise independent of isShippingAddressRequired; a null allowedCountryCodes array is
         * passed on as null.
         */
        fun setShippingAddressParameters(parameters: GooglePayShippingAddressParameters) = apply { value = value.copy(shippingAddressParameters = parameters) }
        fun setTotalPriceStatus(status: GooglePayPriceStatus) = apply { value = value.copy(totalPriceStatus = status) }
        /**
         * Returns the current copy; later setters build new ones and leave it unchanged.
         */
        fun build() = value
    }
}
