/*
 * Only the contract is declared here: implementations build the DeviceData from a Context, report
 * warnings and the SDK version, and clean up.
 */
package com.talrono.judo3ds2.parameters

import android.content.Context
import com.talrono.judo3ds2.model.DeviceData
import com.talrono.judo3ds2.model.Warning

/** Gathers the device data for 3-D Secure 2. */
internal interface DeviceParametersGatheringService {
    fun cleanUp()
    fun getWarnings(): MutableList<Warning>
    fun retrieveParameters(context: Context): DeviceData
    fun getSDKVersion(): String
}
