package com.talrono.judokit.android.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Credentials for the gateway: the value of each request's Authorization header. */
interface Authorization : Parcelable {
    val header: String
}

/** A token the merchant's server obtained for this payment. */
@Parcelize
data class TokenAuthorization(val token: String) : Authorization {
    /**
     * For token "abc" this gives "Bearer abc", sent as the Authorization header of every gateway
     * request.
     */
    override val header get() = "Bearer $token"
}
