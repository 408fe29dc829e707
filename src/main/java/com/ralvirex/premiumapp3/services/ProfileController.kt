/*
 * Keeps the profile as one Gson JSON string under the key "profile", in a store of the same name;
 * the presence of that key is the logged-in test.
 */
package com.ralvirex.premiumapp3.services

import android.content.Context
import com.google.gson.Gson
import com.ralvirex.premiumapp3.ApplicationInstance
import com.ralvirex.premiumapp3.events.EVENT_LOG_OUT

/**
 * The signed-in user's profile, as the sign-in saved it.
 */
object ProfileController {

    const val PROFILE = "profile"

    class Profile(val userName: String? = null, val telephone: String? = null, val countryId: Int? = null)

    private val preferences
        get() = ApplicationInstance.context.getSharedPreferences(PROFILE, Context.MODE_PRIVATE)

    /**
     * Parsed again on every read; with no saved string, it is an empty Profile whose fields are
     * all null.
     */
    val profile: Profile
        get() = preferences.getString(PROFILE, null)?.let { Gson().fromJson(it, Profile::class.java) } ?: Profile()

    fun isLoggedIn() = preferences.contains(PROFILE)

    fun logOut() {
        // The key goes first, so EVENT_LOG_OUT subscribers already see isLoggedIn as false.
        preferences.edit().remove(PROFILE).apply()
        EVENT_LOG_OUT()
    }
}
