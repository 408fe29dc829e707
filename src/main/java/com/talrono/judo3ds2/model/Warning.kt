package com.talrono.judo3ds2.model

/** A security warning about the device, by its EMVCo id (e.g. "SW03"). */
internal data class Warning(val id: String, val message: String)
