package com.talrono.judokit.android.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An amount as the gateway takes it: a decimal string and its currency. */
@Parcelize
data class Amount(val amount: String? = null, val currency: Currency? = null) : Parcelable {
    /**
     * The amount is a decimal string such as "10.50" and is not checked here. Unset fields stay
     * null and Gson leaves them out of the request.
     */
    class Builder {
        private var value = Amount()
        fun setAmount(amount: String) = apply { value = value.copy(amount = amount) }
        fun setCurrency(currency: Currency) = apply { value = value.copy(currency = currency) }
        fun build() = value
    }
}
