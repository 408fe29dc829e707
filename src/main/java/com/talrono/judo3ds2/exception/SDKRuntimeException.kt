package com.talrono.judo3ds2.exception

/** The kit's unchecked failure; [cause] is the underlying error, if any. */
internal class SDKRuntimeException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
