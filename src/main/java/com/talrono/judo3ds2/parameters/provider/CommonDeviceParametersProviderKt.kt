package com.talrono.judo3ds2.parameters.provider

/**
 * Reported as SDK_VERSION in the device data and returned by getSDKVersion.
 */
internal const val JUDO_3DS_SDK_VERSION = "1.4.1"
