package com.ralvirex.premiumapp3.services

import android.util.Log

/**
 * Crash reporting can't be had here: messages and exceptions go to the Android log.
 */
object CrashlyticsController {

    private const val TAG = "Crashlytics"

    /**
     * This form logs under the "Crashlytics" tag. The two-argument form lets callers such as
     * StripeController choose their own tag.
     */
    fun log(message: String) = log(TAG, message)

    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun recordException(ex: Throwable) {
        Log.e(TAG, ex.toString(), ex)
    }
}
