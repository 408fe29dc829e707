package com.talrono.judo3ds2.parameters

import android.content.Context
import android.content.pm.PackageManager

/** Answers whether the app holds a permission and whether the device has a feature. */
internal class DeviceChecker(private val context: Context) {
    /**
     * Runtime permission check for this app's context.
     */
    fun isPermissionGranted(permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    /**
     * True when the package manager reports the feature.
     */
    fun hasFeature(feature: String) = context.packageManager.hasSystemFeature(feature)
}
