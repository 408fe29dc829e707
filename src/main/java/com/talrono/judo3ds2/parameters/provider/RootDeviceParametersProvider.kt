package com.talrono.judo3ds2.parameters.provider

import com.talrono.judo3ds2.model.Warning
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason
import com.talrono.judo3ds2.parameters.DeviceParameters

/**
 * Base of the providers: each sets its parameters, usually in init. Access is synchronized, since
 * the advertising-id callback sets its value from another thread.
 */
internal abstract class RootDeviceParametersProvider {

    /**
     * Never handed out directly. retrieveParameters returns copies.
     */
    private val parameters = DeviceParameters()

    /** A value goes into available; a null value goes into unavailable with its reason code. */
    @Synchronized
    fun setParameter(type: DeviceParameterType, value: String?, reason: DeviceParameterUnavailabilityReason? = null) {
        // A type id sits in at most one map. Setting it again moves or replaces it.
        if (value != null) {
            parameters.unavailable.remove(type.id)
            parameters.available[type.id] = value
        } else {
            parameters.available.remove(type.id)
            // Defaults to RE04 when no reason is given.
            parameters.unavailable[type.id] = (reason ?: DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK).code
        }
    }

    @Synchronized
    protected fun addWarning(warning: Warning) {
        parameters.warnings.add(warning)
    }

    /** A copy of what was set so far. */
    @Synchronized
    fun retrieveParameters() = DeviceParameters(
        parameters.available.toMutableMap(), parameters.unavailable.toMutableMap(), parameters.warnings.toMutableList()
    )
}
