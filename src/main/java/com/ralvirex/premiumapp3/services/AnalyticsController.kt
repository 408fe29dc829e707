package com.ralvirex.premiumapp3.services

import android.util.Log

/**
 * Analytics can't be had here: events go to the Android log.
 */
object AnalyticsController {
    /**
     * A null eventName is logged as the text "null".
     */
    fun logNotificationEvent(eventName: String?, isAppRunning: Boolean) {
        Log.i("Analytics", "notification $eventName, app running: $isAppRunning")
    }
}
