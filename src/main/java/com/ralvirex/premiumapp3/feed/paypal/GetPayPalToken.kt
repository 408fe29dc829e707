package com.ralvirex.premiumapp3.feed.paypal

import com.ralvirex.premiumapp3.utils.Tasks

/** An authorization token for the PayPal calls of the signed-in user. */
class GetPayPalToken : Tasks<GetPayPalToken.Result>(Result::class.java) {
    /**
     * A null token makes PayPalController post EVENT_GET_PAYPAL_TOKEN_ERROR.
     */
    class Result(val token: String?)

    companion object {
        fun perform(onResult: (Result?) -> Unit) = GetPayPalToken().execute(onResult)
    }
}
