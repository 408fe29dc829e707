/*
 * Reads and writes app flags in the private "preferences" store. Each access fetches the
 * SharedPreferences again through ApplicationInstance.context, so nothing here works before
 * Application.onCreate sets it.
 */
package com.ralvirex.premiumapp3.services

import android.content.Context
import com.ralvirex.premiumapp3.ApplicationInstance

object PreferencesController {

    private val preferences
        get() = ApplicationInstance.context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /**
     * Defaults to true while unset.
     */
    var isCentreMarkerIconTaxi: Boolean
        get() = preferences.getBoolean("centre_marker_icon_taxi", true)
        set(value) = preferences.edit().putBoolean("centre_marker_icon_taxi", value).apply()

    /** Time stamp of the last booking event fetched: the cursor of the events feed. */
    var lastEventUpdate: Long
        get() = preferences.getLong("last_event_update", 0L)
        set(value) = preferences.edit().putLong("last_event_update", value).apply()

    /**
     * A non-null default makes the !! hold; ids are kept as strings, so booking 42 matches "42".
     */
    fun isBookingTimedOut(bookingId: Int) =
        preferences.getStringSet("timed_out_bookings", emptySet())!!.contains(bookingId.toString())

    fun load() {
        // Reading every entry makes the store load from disk before preferencesLoaded is set.
        preferences.all
        ServiceController.preferencesLoaded = true
    }
}
