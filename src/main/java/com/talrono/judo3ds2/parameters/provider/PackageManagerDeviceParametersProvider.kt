/*
 * Reads four package-manager values once, at construction. Lists are sent as JSON arrays, and any
 * value that comes back null is marked unavailable with RE04.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.content.pm.FeatureInfo
import com.talrono.judo3ds2.api.toJson
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

/** Safe mode, the app's installer, and the system's features and shared libraries (JSON lists). */
internal class PackageManagerDeviceParametersProvider(context: Context) : RootDeviceParametersProvider() {

    init {
        val packageManager = context.applicationContext.packageManager
        val blank = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK

        // Safe mode is always a boolean string, so it never needs a reason code.
        setParameter(IS_SAFE_MODE, packageManager.isSafeMode.toString())
        @Suppress("DEPRECATION")
        setParameter(INSTALLER_PACKAGE_NAME, packageManager.getInstallerPackageName(context.packageName), blank)
        val features: Array<FeatureInfo>? = packageManager.systemAvailableFeatures
        // Entries with a null name are dropped before the list is turned into JSON.
        setParameter(SYSTEM_AVAILABLE_FEATURES, features?.mapNotNull { it.name }?.toJson(), blank)
        // The array is turned into a list first, so Gson writes it as a JSON array of names.
        setParameter(SYSTEM_SHARED_LIBRARY_NAMES, packageManager.systemSharedLibraryNames?.toList()?.toJson(), blank)
    }
}
