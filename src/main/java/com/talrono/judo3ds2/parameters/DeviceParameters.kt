package com.talrono.judo3ds2.parameters

import com.talrono.judo3ds2.model.Warning

/** Parameters gathered so far: id to value, id to unavailability reason code, and warnings. */
internal class DeviceParameters(
    val available: MutableMap<String, String> = mutableMapOf(),
    val unavailable: MutableMap<String, String> = mutableMapOf(),
    val warnings: MutableList<Warning> = mutableListOf()
)
