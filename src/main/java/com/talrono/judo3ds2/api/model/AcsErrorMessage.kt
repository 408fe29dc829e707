/*
 * Carries an error report: five fields must be given, the three other IDs default to null, and the
 * last three fields default to fixed values "C", "CRes" and "Erro".
 */
package com.talrono.judo3ds2.api.model

internal data class AcsErrorMessage(
    val errorCode: String,
    val errorDescription: String,
    val errorDetail: String,
    val messageVersion: String,
    val sdkTransID: String,
    val threeDSServerTransID: String? = null,
    val acsTransID: String? = null,
    val dsTransID: String? = null,
    val errorComponent: String = "C",
    val errorMessageType: String = "CRes",
    val messageType: String = "Erro"
)
