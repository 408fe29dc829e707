/*
 * Lists five UI types, each tied to a two-digit code that Gson uses when reading or writing JSON.
 */
package com.talrono.judo3ds2.api.model

import com.google.gson.annotations.SerializedName

internal enum class AcsUiType(val value: String) {
    @SerializedName("01")
    TEXT("01"),

    @SerializedName("02")
    SINGLE_SELECT("02"),

    @SerializedName("03")
    MULTI_SELECT("03"),

    @SerializedName("04")
    OOB("04"),

    @SerializedName("05")
    HTML("05");

    /**
     * Returns the code, so string templates print "01" rather than TEXT.
     */
    override fun toString(): String {
        return value
    }
}
