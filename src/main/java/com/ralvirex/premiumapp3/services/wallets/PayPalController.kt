package com.ralvirex.premiumapp3.services.wallets

import com.ralvirex.premiumapp3.events.EVENT_GET_PAYPAL_TOKEN_ERROR
import com.ralvirex.premiumapp3.events.EVENT_GET_PAYPAL_TOKEN_SUCCESS
import com.ralvirex.premiumapp3.feed.paypal.GetPayPalToken

/**
 * Holds the PayPal authorization token that PayPal payments are sent with.
 */
object PayPalController {

    var authorizationToken: String? = null
        private set

    fun hasAuthorizationToken() = authorizationToken != null

    /** Fetches a token, then posts EVENT_GET_PAYPAL_TOKEN_SUCCESS with [data], or the error event. */
    fun sendGetAuthorizationToken(data: Any?) {
        GetPayPalToken.perform { result ->
            authorizationToken = result?.token
            // data is handed on unchanged to whoever handles the success event.
            if (authorizationToken != null) EVENT_GET_PAYPAL_TOKEN_SUCCESS(data) else EVENT_GET_PAYPAL_TOKEN_ERROR()
        }
    }
}
