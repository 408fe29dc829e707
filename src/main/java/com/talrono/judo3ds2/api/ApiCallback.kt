/*
 * Represents one API call outcome: a response body that may be null, or an IOException failure.
 */
package com.talrono.judo3ds2.api

import java.io.IOException

internal sealed class ApiCallback {
    data class OnResponse(val body: String?) : ApiCallback()
    data class OnFailure(val exception: IOException) : ApiCallback()
}
