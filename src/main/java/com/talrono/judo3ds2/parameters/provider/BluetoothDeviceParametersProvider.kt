/*
 * Sets the two Bluetooth parameters once, when constructed. If the permissions are granted and an
 * adapter is present, it records the bonded devices' addresses as a JSON list and whether
 * Bluetooth is on. Otherwise both parameters are marked unavailable with the same reason code.
 */
package com.talrono.judo3ds2.parameters.provider

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import com.talrono.judo3ds2.api.toJson
import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

/** The bonded devices' addresses and whether Bluetooth is on; needs BLUETOOTH (and BLUETOOTH_CONNECT from S). */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
internal class BluetoothDeviceParametersProvider(context: Context, device: DeviceChecker) : RootDeviceParametersProvider() {

    init {
        // BLUETOOTH_CONNECT is only required from Android S on, so older versions check BLUETOOTH
        // alone.
        val isGranted = device.isPermissionGranted(Manifest.permission.BLUETOOTH) &&
            (VERSION.SDK_INT < VERSION_CODES.S || device.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT))
        // Without the Bluetooth feature no adapter is requested, which leads to the RE04 branch
        // below.
        val adapter = if (device.hasFeature(PackageManager.FEATURE_BLUETOOTH)) BluetoothAdapter.getDefaultAdapter() else null

        if (adapter != null && isGranted) {
            // A null bonded-device set gives a null value and so RE04, while an empty set gives
            // "[]", which counts as available.
            setParameter(BLUETOOTH_BONDED_DEVICES, adapter.bondedDevices?.map { it.address }?.toJson(),
                DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
            setParameter(BLUETOOTH_IS_ENABLED, adapter.isEnabled.toString())
        } else {
            // A missing adapter takes precedence over missing permissions, so the reason is then
            // RE04 rather than RE03.
            val reason = if (adapter == null) DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            else DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            setParameter(BLUETOOTH_BONDED_DEVICES, null, reason)
            setParameter(BLUETOOTH_IS_ENABLED, null, reason)
        }
    }
}
