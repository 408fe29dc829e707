package com.ralvirex.premiumapp3.feed

import com.ralvirex.premiumapp3.utils.Tasks

/** Registers the device's push token for the signed-in user. */
class RegisterDeviceForToken(val token: String) : Tasks<Any>(Any::class.java) {
    companion object {
        /**
         * Nothing in the answer is used, since its type is Any.
         */
        fun perform(token: String) = RegisterDeviceForToken(token).execute()
    }
}
