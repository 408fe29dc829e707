/*
 * Copies eleven Settings.Global entries once, at construction, each keyed by its parameter type. A
 * setting that the resolver returns as null is marked unavailable with RE04.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.provider.Settings.Global
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

/** A few Settings.Global values, as their raw strings; an unset one is null or blank. */
internal class SettingsGlobalDeviceParametersProvider(context: Context) : RootDeviceParametersProvider() {

    init {
        // Each pair maps a parameter type to a setting name, so adding a setting means adding one
        // more pair. A blank but non-null string is still stored as available, because
        // setParameter only tests for null.
        mapOf(
            ADB_ENABLED to Global.ADB_ENABLED, AIRPLANE_MODE_RADIOS to Global.AIRPLANE_MODE_RADIOS,
            ALWAYS_FINISH_ACTIVITIES to Global.ALWAYS_FINISH_ACTIVITIES, ANIMATOR_DURATION_SCALE to Global.ANIMATOR_DURATION_SCALE,
            AUTO_TIME to Global.AUTO_TIME, AUTO_TIME_ZONE to Global.AUTO_TIME_ZONE,
            DEVELOPMENT_SETTINGS_ENABLED to Global.DEVELOPMENT_SETTINGS_ENABLED, HTTP_PROXY to Global.HTTP_PROXY,
            STAY_ON_WHILE_PLUGGED_IN to Global.STAY_ON_WHILE_PLUGGED_IN,
            TRANSITION_ANIMATION_SCALE to Global.TRANSITION_ANIMATION_SCALE, WAIT_FOR_DEBUGGER to Global.WAIT_FOR_DEBUGGER
        ).forEach { (type, name) ->
            setParameter(type, Global.getString(context.contentResolver, name), DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }
    }
}
