package com.talrono.judokit.android.service

import android.app.Activity
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.crypto.DirectDecrypter
import com.talrono.judo3ds2.api.ApiCallback
import com.talrono.judo3ds2.api.model.AcsErrorMessage
import com.talrono.judo3ds2.api.model.AcsImage
import com.talrono.judo3ds2.api.model.AcsUiType
import com.talrono.judo3ds2.security.CReqTransactionEncrypter
import com.talrono.judokit.android.ui.challenge.ChallengeActivity
import javax.crypto.SecretKey

/** A challenge response from the ACS (the fields the kit uses). */
internal data class CRes(
    val acsUiType: AcsUiType? = null,
    val challengeCompletionInd: String? = null,
    val transStatus: String? = null,
    val challengeInfoText: String? = null,
    val challengeInfoLabel: String? = null,
    val submitAuthenticationLabel: String? = null,
    val issuerImage: AcsImage? = null,
    val psImage: AcsImage? = null,
)

/**
 * The 3-D Secure 2 challenge with the ACS: CReqs encrypted with the agreed [secret], one text screen per step.
 * Any other UI type, or a CRes it cannot read, is told to the ACS with an error message and ends the challenge.
 */
internal class Challenge(
    private val activity: Activity,
    private val acsURL: String,
    private val secret: SecretKey,
    private val reply: Reply,
    private val sdkTransID: String,
    private val timeoutMinutes: Int,
) {
    /**
     * Incremented on every send: the first CReq carries "000", the next "001".
     */
    private var counter = 0

    /** Runs until the ACS completes the challenge (its outcome goes to the gateway); true when the cardholder left it. */
    fun run(): Boolean {
        // The first CReq carries no cardholder data; it asks the ACS for the first screen.
        var cres = send(emptyMap())
        var cancelled = false
        // Loops until the ACS sets challengeCompletionInd to "Y". Each CRes before that gets one
        // screen.
        while (cres.challengeCompletionInd != "Y") {
            // fail always throws, so an unsupported UI type ends the loop.
            if (cres.acsUiType != AcsUiType.TEXT) fail("203", "acsUiType", "UI type ${cres.acsUiType} is not supported")
            // Blocks for up to timeoutMinutes; a timeout throws TimeoutException out of run.
            val answer = ChallengeActivity.ask(activity, cres, timeoutMinutes)
            // Only the last answer counts: a cancel sends challengeCancel "01", and the ACS's next
            // CRes is expected to complete the challenge.
            cancelled = answer == null
            cres = send(if (answer == null) mapOf("challengeCancel" to "01") else mapOf("challengeDataEntry" to answer))
        }
        return cancelled
    }

    private fun send(data: Map<String, String>): CRes {
        val creq = data + mapOf(
            "messageType" to "CReq", "messageVersion" to reply.messageVersion, "sdkTransID" to sdkTransID,
            "threeDSServerTransID" to reply.threeDSServerTransID, "acsTransID" to reply.acsTransID,
            "sdkCounterStoA" to "%03d".format(counter++),
        )
        // With DIR, the agreed secret is the content key itself; acsTransID names it as the key
        // ID.
        val header = JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256).keyID(reply.acsTransID).build()
        val body = CReqTransactionEncrypter(secret).encrypt(header, gson.toJson(creq).toByteArray()).compact()
        // A transport failure rethrows without an error message to the ACS; only decrypt or parse
        // failures send code 302.
        return when (val r = http(acsURL, body, "application/jose")) {
            is ApiCallback.OnFailure -> throw r.exception
            is ApiCallback.OnResponse -> try {
                JWEObject.parse(r.body).run {
                    decrypt(DirectDecrypter(secret))
                    // Gson returns null for an empty payload, so !! turns that into an
                    // unreadable-CRes failure.
                    gson.fromJson(payload.toString(), CRes::class.java)!!
                }
            } catch (e: Exception) {
                fail("302", "CRes", "The CRes could not be decrypted or read: $e")
            }
        }
    }

    private fun fail(code: String, description: String, detail: String): Nothing {
        // Requires the gateway reply to carry messageVersion.
        val message = AcsErrorMessage(code, description, detail, reply.messageVersion!!, sdkTransID, reply.threeDSServerTransID, reply.acsTransID)
        // The reply to the error message is ignored; error then throws IllegalStateException with
        // the detail.
        http(acsURL, gson.toJson(message), "application/json")
        error(detail)
    }
}
