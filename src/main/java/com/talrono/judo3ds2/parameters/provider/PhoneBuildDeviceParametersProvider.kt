/*
 * Records build and OS version properties of the phone in its constructor through the inherited
 * setParameter. A few properties depend on the API level or on access rights. The radio version
 * and ABIs use null or empty checks. The serial number needs API 26 together with carrier
 * privileges or READ_PHONE_STATE, and any exception while reading it is caught and recorded as an
 * unavailable value. PREVIEW_SDK_INT and SECURITY_PATCH are read only from API 23 and otherwise
 * marked unsupported by the platform version.
 */
package com.talrono.judo3ds2.parameters.provider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.telephony.TelephonyManager

import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

@SuppressLint("MissingPermission")
internal class PhoneBuildDeviceParametersProvider(context: Context, device: DeviceChecker) : RootDeviceParametersProvider() {

    init {
        val telephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Stays false below API 22, where hasCarrierPrivileges is not available. In that case only
        // READ_PHONE_STATE can enable the serial read.
        var phoneHasCarrierPrivileges = false

        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP_MR1) {
            phoneHasCarrierPrivileges = telephonyManager.hasCarrierPrivileges()
        }

        val isPhoneStateGranted = device.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
        setParameter(DeviceParameterType.BOARD, Build.BOARD)
        setParameter(DeviceParameterType.BOOTLOADER, Build.BOOTLOADER)
        setParameter(DeviceParameterType.BRAND, Build.BRAND)
        setParameter(DeviceParameterType.DEVICE, Build.DEVICE)
        setParameter(DeviceParameterType.DISPLAY, Build.DISPLAY)
        setParameter(DeviceParameterType.FINGERPRINT, Build.FINGERPRINT)
        setParameter(DeviceParameterType.HARDWARE, Build.HARDWARE)
        setParameter(DeviceParameterType.PHONE_BUILD_ID, Build.ID)
        setParameter(DeviceParameterType.MANUFACTURER, Build.MANUFACTURER)
        setParameter(DeviceParameterType.PRODUCT, Build.PRODUCT)
        // getRadioVersion can return null, for example when the radio is off. In that case RADIO
        // is marked unavailable.
        Build.getRadioVersion()?.run {
            setParameter(DeviceParameterType.RADIO, this)
        } ?: run {
            setParameter(DeviceParameterType.RADIO, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }

        try {
            // Below API 26, or without either access right, SERIAL is recorded as needing a
            // permission prompt. Any exception thrown by getSerial, such as a SecurityException,
            // is recorded with the null-or-blank reason.
            if (VERSION.SDK_INT >= VERSION_CODES.O && (phoneHasCarrierPrivileges || isPhoneStateGranted)) {
                setParameter(DeviceParameterType.SERIAL, Build.getSerial())
            } else {
                setParameter(DeviceParameterType.SERIAL, null, DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED)
            }
        } catch (e: Exception) {
            setParameter(DeviceParameterType.SERIAL, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }

        // Only the first listed ABI is recorded. An empty array, as on a device without 32-bit
        // support, marks the value unavailable.
        val supported32bitAbis = Build.SUPPORTED_32_BIT_ABIS
        if (supported32bitAbis.isNotEmpty()) setParameter(DeviceParameterType.SUPPORTED_32_BIT_ABIS, supported32bitAbis[0])
        else setParameter(DeviceParameterType.SUPPORTED_32_BIT_ABIS, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)

        val supported64bitAbis = Build.SUPPORTED_64_BIT_ABIS
        if (supported64bitAbis.isNotEmpty()) setParameter(DeviceParameterType.SUPPORTED_64_BIT_ABIS, supported64bitAbis[0])
        else setParameter(DeviceParameterType.SUPPORTED_64_BIT_ABIS, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)

        setParameter(DeviceParameterType.TAGS, Build.TAGS)
        // Build.TIME is milliseconds since the epoch, written as decimal text.
        setParameter(DeviceParameterType.TIME, Build.TIME.toString())
        setParameter(DeviceParameterType.TYPE, Build.TYPE)
        setParameter(DeviceParameterType.USER, Build.USER)

        setParameter(DeviceParameterType.CODENAME, Build.VERSION.CODENAME)
        setParameter(DeviceParameterType.INCREMENTAL, Build.VERSION.INCREMENTAL)

        // PREVIEW_SDK_INT was added in API 23 and is 0 on release builds.
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            setParameter(DeviceParameterType.PREVIEW_SDK_INT, Build.VERSION.PREVIEW_SDK_INT.toString())
        } else {
            setParameter(
                DeviceParameterType.PREVIEW_SDK_INT, null,
                DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }

        // Same API level text that the common provider stores as OS_VERSION.
        setParameter(DeviceParameterType.SDK_INT, Build.VERSION.SDK_INT.toString())

        // SECURITY_PATCH was also added in API 23. It is a date string in year-month-day form.
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            setParameter(DeviceParameterType.SECURITY_PATCH, Build.VERSION.SECURITY_PATCH)
        } else {
            setParameter(
                DeviceParameterType.SECURITY_PATCH, null,
                DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }
    }
}
