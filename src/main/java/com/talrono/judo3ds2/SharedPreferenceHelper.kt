package com.talrono.judo3ds2

import android.content.Context
import java.util.UUID

/** Keeps the SDK app id: a UUID made once per install and kept in SharedPreferences. */
internal class SharedPreferenceHelper(context: Context) {

    /**
     * Private preferences file "judo3ds2".
     */
    private val preferences = context.getSharedPreferences("judo3ds2", Context.MODE_PRIVATE)

    /**
     * The first call makes and stores the id. Later calls return that same id until app data is
     * cleared.
     */
    fun getOrGenerateNewSdkAppId(): String =
        preferences.getString(SDK_APP_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(SDK_APP_ID, it).apply() }

    private companion object {
        const val SDK_APP_ID = "sdkAppId"
    }
}
