package com.talrono.judo3ds2.parameters

/** Why a parameter is unavailable, with its EMVCo reason code. */
internal enum class DeviceParameterUnavailabilityReason(val code: String) {
    /**
     * The code becomes the value in the DPNA map, keyed by parameter id.
     */
    NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED("RE02"),
    PROMPTING_USER_FOR_PERMISSION_NEEDED("RE03"),
    VALUE_RETURNED_IS_NULL_OR_BLANK("RE04")
}
