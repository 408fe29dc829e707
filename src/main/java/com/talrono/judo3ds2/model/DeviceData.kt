package com.talrono.judo3ds2.model

import com.google.gson.annotations.SerializedName

/**
 * The device data sent to the directory server, keyed by EMVCo device-information identifier:
 * available values, unavailable parameters with their reason codes, and the warning ids.
 */
internal data class DeviceData(
    @SerializedName("DD") val available: Map<String, String>,
    @SerializedName("DPNA") val unavailable: Map<String, String>?,
    @SerializedName("SW") val warnings: List<String>?
)
