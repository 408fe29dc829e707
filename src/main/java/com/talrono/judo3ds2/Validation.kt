package com.talrono.judo3ds2

import com.talrono.judo3ds2.exception.SDKRuntimeException

/** Throws SDKRuntimeException unless this is a ten-byte directory-server id (a RID, e.g. "A000000003"). */
internal fun String.validateTenByteString(name: String) {
    // The whole string must be exactly ten hex digits, either case. Eleven digits fail.
    if (!matches(Regex("[0-9A-Fa-f]{10}"))) throw SDKRuntimeException("$name must be a 10-character directory server ID.")
}
