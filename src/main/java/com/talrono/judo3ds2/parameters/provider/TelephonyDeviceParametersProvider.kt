/*
 * Reads thirteen telephony values once, at construction, from the TelephonyManager of the app
 * context. String values that come back null are marked RE04. Numeric and boolean values are
 * turned into strings, so they are always available.
 */
package com.talrono.judo3ds2.parameters.provider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

/** Network and SIM operator, phone type and capabilities; the phone number needs READ_PHONE_NUMBERS. */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission", "HardwareIds")
internal class TelephonyDeviceParametersProvider(context: Context, device: DeviceChecker) : RootDeviceParametersProvider() {

    init {
        val telephony = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val blank = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK

        // The number is read only when READ_PHONE_NUMBERS is granted. Without it the entry carries
        // RE03, and the other values are still read.
        if (device.isPermissionGranted(Manifest.permission.READ_PHONE_NUMBERS)) {
            // Even with the permission granted, a null answer gives RE04 instead of RE03.
            setParameter(LINE1_NUMBER, telephony.line1Number, blank)
        } else {
            setParameter(LINE1_NUMBER, null, DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED)
        }
        setParameter(NETWORK_COUNTRY_ISO, telephony.networkCountryIso, blank)
        setParameter(NETWORK_OPERATOR, telephony.networkOperator, blank)
        setParameter(NETWORK_OPERATOR_NAME, telephony.networkOperatorName, blank)
        // Phone type and SIM state are platform int constants, sent as their numbers, for example
        // "1", not as names.
        setParameter(PHONE_TYPE, telephony.phoneType.toString())
        setParameter(SIM_COUNTRY_ISO, telephony.simCountryIso, blank)
        setParameter(SIM_OPERATOR, telephony.simOperator, blank)
        setParameter(SIM_OPERATOR_NAME, telephony.simOperatorName, blank)
        setParameter(SIM_STATE, telephony.simState.toString())
        setParameter(HAS_ICC_CARD, telephony.hasIccCard().toString())
        setParameter(IS_NETWORK_ROAMING, telephony.isNetworkRoaming.toString())
        setParameter(IS_SMS_CAPABLE, telephony.isSmsCapable.toString())
        setParameter(IS_VOICE_CAPABLE, telephony.isVoiceCapable.toString())
    }
}
