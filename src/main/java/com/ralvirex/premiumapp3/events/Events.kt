/*
 * Bus event classes: creating an instance is how it is published, and subscribers pick events by
 * parameter type. Each class is one message, and its fields are the payload. The classes do
 * nothing beyond posting themselves.
 */
package com.ralvirex.premiumapp3.events

import com.ralvirex.premiumapp3.ApplicationInstance
import com.ralvirex.premiumapp3.feeddata.AppEvent
import com.ralvirex.premiumapp3.services.PaymentController
import com.ralvirex.premiumapp3.utils.Bus

// Each event posts itself on the Bus when constructed, after its own fields are set.

class EVENT_LOG_OUT {
    init { Bus.post(this) }
}

class EVENT_INITIALISE {
    init { Bus.post(this) }
}

class EVENT_UI_PROCESS_APP_EVENT_LIST {
    init { Bus.post(this) }
}

class EVENT_UI_SHOW_TOAST(val title: String, val message: String, val colour: Int, val duration: Int = 5000) {
    /**
     * Resolves both string resources, then delegates to the primary constructor, so init posts
     * once with plain text; ApplicationInstance.context must already be set.
     */
    constructor(title: Int, message: Int, colour: Int, duration: Int) :
        this(ApplicationInstance.context.getString(title), ApplicationInstance.context.getString(message), colour, duration)

    init { Bus.post(this) }
}

class EVENT_UI_USER_EVENT_MESSAGE(val appEvent: AppEvent) {
    init { Bus.post(this) }
}

class EVENT_PAYMENT_STATE(val state: PaymentController.PaymentState) {
    init { Bus.post(this) }
}

class EVENT_STRIPE_TAKE_PAYMENT(val isSuccess: Boolean) {
    init { Bus.post(this) }
}

class EVENT_GET_PAYPAL_TOKEN_SUCCESS(val data: Any?) {
    init { Bus.post(this) }
}

class EVENT_GET_PAYPAL_TOKEN_ERROR {
    init { Bus.post(this) }
}
