/*
 * Runs saved-card payments and pre-auths through the gateway with 3-D Secure 2. perform captures
 * the configured Judo and the current activity, and transact runs on a new thread. It encrypts
 * device data for the network's directory server and posts it with the card token. When the
 * gateway answers Challenge Required, it runs a Challenge with the ACS before completing.
 * configureWith must come first. The one instance from getInstance keeps its Judo and listeners
 * across activities.
 */
package com.talrono.judokit.android.service

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.talrono.judo3ds2.SharedPreferenceHelper
import com.talrono.judo3ds2.api.model.AcsContent
import com.talrono.judo3ds2.parameters.DeviceParametersGatheringServiceImpl
import com.talrono.judo3ds2.security.CertificatePublicKeyProvider
import com.talrono.judo3ds2.security.Crypto
import com.talrono.judo3ds2.security.TransactionEncrypter
import com.talrono.judokit.android.Judo
import com.talrono.judokit.android.model.JudoPaymentResult
import com.talrono.judokit.android.model.TransactionDetails
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/** The SDK reference number the ACS derives the challenge channel's key with. */
internal const val SDK_REFERENCE_NUMBER = "3DS_SDK_TALRONO_0100"

/**
 * Token payments and pre-auths: each runs off the main thread with its 3-D Secure 2 exchange (and challenge, when
 * the gateway asks for one); the result reaches every listener registered at that time, on the main thread.
 */
class CardTransactionManager private constructor(private var activity: FragmentActivity) {
    private var judo: Judo? = null
    /**
     * Iteration works on a snapshot, so a listener that unregisters while being called does not
     * disturb delivery to the others.
     */
    private val listeners = CopyOnWriteArraySet<CardTransactionManagerResultListener>()

    fun configureWith(judo: Judo) {
        this.judo = judo
    }

    fun registerResultListener(listener: CardTransactionManagerResultListener) {
        listeners += listener
    }

    fun unRegisterResultListener(listener: CardTransactionManagerResultListener) {
        listeners -= listener
    }

    fun paymentWithToken(details: TransactionDetails, caller: String) = perform("payments", details)

    fun preAuthWithToken(details: TransactionDetails, caller: String) = perform("preauths", details)

    private fun perform(path: String, details: TransactionDetails) {
        // Throws IllegalStateException on the caller's thread, before any work starts, if
        // configureWith was never called.
        val judo = checkNotNull(judo) { "configureWith was not called" }
        // Copied into locals so a later getInstance or configureWith does not change a transaction
        // already running.
        val activity = activity
        thread {
            val result = try {
                transact(activity, judo, path, details)
            } catch (e: Exception) {
                // Any exception from transact, such as a missing cardType, an I/O failure or a
                // challenge timeout, becomes an Error carrying the exception's text.
                JudoPaymentResult.Error(e.toString())
            }
            // Only listeners registered when this runs on the main thread get the result; with
            // none registered it is dropped.
            Handler(Looper.getMainLooper()).post { listeners.forEach { it.onCardTransactionResult(result) } }
        }
    }

    private fun transact(activity: Activity, judo: Judo, path: String, details: TransactionDetails): JudoPaymentResult {
        val network = details.cardType!!
        val keys = Crypto.generateEphemeralKeyPair()
        val sdkPrivateKey = keys.private as ECPrivateKey
        val sdkPublicJwk = ECKey.Builder(Curve.P_256, keys.public as ECPublicKey).build()
        val directoryServer = CertificatePublicKeyProvider(activity.assets, network.directoryServerId)
        val dsKey = directoryServer.publicKey as ECPublicKey
        val service = DeviceParametersGatheringServiceImpl()
        val deviceData = gson.toJson(service.retrieveParameters(activity)).also { service.cleanUp() }
        // The device data goes to the directory server as a JWE whose key the SDK's ephemeral key agrees with the DS key.
        val header = JWEHeader.Builder(JWEAlgorithm.ECDH_ES, EncryptionMethod.A128CBC_HS256)
            .ephemeralPublicKey(sdkPublicJwk).keyID(directoryServer.keyID).build()
        // The same ephemeral private key serves again for the ACS key agreement after a challenge
        // request, so one key pair spans the whole transaction.
        val encrypter = TransactionEncrypter(Crypto.generateECDHSecret(dsKey, sdkPrivateKey, network.directoryServerId), dsKey)
        // This id goes into the first post, each CReq and the complete3ds2 call.
        val sdkTransID = Crypto.generateUUID()
        val reply = JudoGateway.post(activity, judo, path, mapOf(
            "cardToken" to details.cardToken, "cv2" to details.securityNumber, "cardHolderName" to details.cardHolderName,
            "cardType" to network, "emailAddress" to details.email, "phoneCountryCode" to details.phoneCountryCode,
            "mobileNumber" to details.mobileNumber, "challengeRequestIndicator" to judo.challengeRequestIndicator?.value,
            "sdkTransID" to sdkTransID, "sdkAppID" to SharedPreferenceHelper(activity).getOrGenerateNewSdkAppId(),
            "sdkReferenceNumber" to SDK_REFERENCE_NUMBER, "sdkMaxTimeout" to "%02d".format(judo.threeDSTwoMaxTimeout),
            "sdkEphemPubKey" to sdkPublicJwk.toJSONObject(),
            "sdkEncData" to encrypter.encrypt(header, deviceData.toByteArray()).compact(),
        ))
        // Any other reply ends here: Success becomes Success with its receiptId, and anything else
        // an Error with the gateway's message or result.
        if (reply.result != "Challenge Required") return reply.toResult()

        val content = gson.fromJson(JWSObject.parse(reply.acsSignedContent).payload.toString(), AcsContent::class.java)
        val secret = Crypto.generateECDHSecret(ECKey.parse(content.acsEphemPubKey).toECPublicKey(), sdkPrivateKey, SDK_REFERENCE_NUMBER)
        // run returns true when the cardholder left the screen; the gateway is then not asked to
        // complete.
        if (Challenge(activity, content.acsURL, secret, reply, sdkTransID, judo.threeDSTwoMaxTimeout).run())
            return JudoPaymentResult.UserCancelled
        // After a completed challenge, this post under the first reply's receiptId, with the same
        // sdkTransID, gives the final result.
        return JudoGateway.post(activity, judo, "complete3ds2/${reply.receiptId}", mapOf("sdkTransID" to sdkTransID)).toResult()
    }

    companion object {
        /**
         * Set only on first use; getInstance after that rebinds the activity but keeps the
         * configured Judo and the listeners.
         */
        private var instance: CardTransactionManager? = null

        /** The one manager, now working for [activity]. */
        @JvmStatic
        fun getInstance(activity: FragmentActivity) =
            instance?.also { it.activity = activity } ?: CardTransactionManager(activity).also { instance = it }
    }
}
