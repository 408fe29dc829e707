/*
 * Gathers device parameters under Robolectric. It checks values that are always available, reports
 * location as unavailable because no permission was granted, and expects no warnings. It also
 * checks that the SDK app id stays the same after cleanUp.
 */
package com.talrono.judo3ds2.parameters

import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.provider.JUDO_3DS_SDK_VERSION
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceParametersGatheringServiceImplTest {

    @Test
    fun gathersDeviceDataAndKeepsTheSdkAppId() {
        val context = RuntimeEnvironment.getApplication()
        val service = DeviceParametersGatheringServiceImpl()
        val data = service.retrieveParameters(context)

        assertEquals("Android", data.available[PLATFORM.id])
        assertNotNull(data.available[DEVICE_MODEL.id])
        // Resolution is given as width x height in digits.
        assertTrue(data.available[SCREEN_RESOLUTION.id]!!.matches(Regex("\\d+x\\d+")))
        assertEquals(JUDO_3DS_SDK_VERSION, data.available[SDK_VERSION.id])
        // No location permission was granted.
        assertEquals("RE03", data.unavailable!![LATITUDE.id])
        assertNull(data.warnings)

        // After cleanUp a new gathering still returns the same SDK app id.
        service.cleanUp()
        val appId = data.available[SDK_APP_ID.id]
        assertNotNull(appId)
        assertEquals(appId, service.retrieveParameters(context).available[SDK_APP_ID.id])
    }
}
