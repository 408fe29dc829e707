/*
 * Copies nine Settings.System entries once, at construction, each keyed by its parameter type. A
 * null result is marked unavailable with RE04.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.provider.Settings.System
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

/** A few Settings.System values, as their raw strings; an unset one is null or blank. */
@Suppress("DEPRECATION")
internal class SettingsSystemDeviceParametersProvider(context: Context) : RootDeviceParametersProvider() {

    init {
        // Values are kept as the raw strings the resolver returns, for example a font scale of
        // "1.0". Nothing is parsed, so no value is dropped because of its format.
        mapOf(
            ACCELEROMETER_ROTATION to System.ACCELEROMETER_ROTATION, FONT_SCALE to System.FONT_SCALE,
            HAPTIC_FEEDBACK_ENABLED to System.HAPTIC_FEEDBACK_ENABLED, SCREEN_BRIGHTNESS to System.SCREEN_BRIGHTNESS,
            SCREEN_BRIGHTNESS_MODE to System.SCREEN_BRIGHTNESS_MODE, SCREEN_OFF_TIMEOUT to System.SCREEN_OFF_TIMEOUT,
            SOUND_EFFECTS_ENABLED to System.SOUND_EFFECTS_ENABLED, TIME_12_24 to System.TIME_12_24,
            USER_ROTATION to System.USER_ROTATION
        ).forEach { (type, name) ->
            setParameter(type, System.getString(context.contentResolver, name), DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }
    }
}
