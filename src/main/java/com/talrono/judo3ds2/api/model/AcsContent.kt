/*
 * Groups the acsURL string with the acsEphemPubKey and sdkEphemPubKey maps, whose values are
 * untyped.
 */
package com.talrono.judo3ds2.api.model

internal data class AcsContent(
    val acsURL: String,
    val acsEphemPubKey: Map<String, Any>,
    val sdkEphemPubKey: Map<String, Any>,
)
