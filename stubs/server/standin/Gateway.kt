// Stand-in for the payment gateway with its 3-D Secure 2 server, directory server and ACS (none can be had): token
// and Google Pay payments and pre-auths, the device data read with the directory server's private key, a signed ACS
// content, a challenge checked against a one-time code texted to the cardholder, and each payment's status.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.DirectDecrypter
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.impl.ContentCryptoProvider
import com.nimbusds.jose.jca.JWEJCAContext
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.sun.net.httpserver.HttpExchange
import com.talrono.judo3ds2.security.Crypto
import com.talrono.judo3ds2.security.DirectoryServer
import com.talrono.judokit.android.model.CardNetwork
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.SecretKey

class Gateway(private val server: StandInServer) {
    /** Card and Google Pay tokens the gateway knows: true pays, false is declined (unknown tokens are declined). */
    val tokens = ConcurrentHashMap<String, Boolean>()

    /** Every payment and pre-auth, oldest first. */
    val payments = CopyOnWriteArrayList<Payment>()

    /** The one-time codes as the cardholder's phone receives them. */
    val texts = CopyOnWriteArrayList<String>()

    /** Error messages the ACS received from the SDK. */
    val acsErrors = CopyOnWriteArrayList<JsonObject>()

    /** The UI type the ACS challenges with ("01": text). */
    @Volatile
    var acsUiType = "01"

    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val acsSigningKey = ECKeyGenerator(Curve.P_256).generate()
    private val random = SecureRandom()

    /** [type] is "payment" or "preauth"; [status] is Pending, Success or Declined. */
    class Payment(val type: String, val request: JsonObject) {
        val receiptId = UUID.randomUUID().toString()
        val reference: String? get() = request["yourPaymentReference"]?.asString

        @Volatile
        var status = "Pending"

        /** The device data as the directory server decrypted it. */
        var deviceData: JsonObject? = null
    }

    private class Challenge(val payment: Payment, val acsTransID: String, val secret: SecretKey, val code: String) {
        @Volatile
        var transStatus: String? = null
    }

    /** Status of the latest payment with this payment reference (Pending, Success, Declined), or null if none. */
    fun status(paymentReference: String) = payments.lastOrNull { it.reference == paymentReference }?.status

    fun succeeded(paymentReference: String) = status(paymentReference) == "Success"

    init {
        server.route("/gateway/") { ex ->
            if (ex.requestHeaders.getFirst("Authorization") == null) return@route server.respond(ex, 401, "{}")
            val path = ex.requestURI.path.removePrefix("/gateway/")
            val body = server.bodyJson(ex)
            server.json(ex, when {
                path.startsWith("complete3ds2/") -> complete(path.substringAfter('/'))
                path == "payments" || path == "preauths" -> pay(Payment(path.removeSuffix("s"), body))
                else -> return@route server.respond(ex, 404, "{}")
            })
        }
        server.route("/acs") { acs(it) }
    }

    private fun answer(p: Payment) = mapOf("receiptId" to p.receiptId, "result" to p.status)

    private fun pay(p: Payment): Map<String, Any?> {
        payments += p
        val body = p.request
        if (tokens[(body["cardToken"] ?: body["googlePayToken"])?.asString ?: ""] != true) return answer(p.apply { status = "Declined" })
        if (body.has("googlePayToken")) return answer(p.apply { status = "Success" })

        // 3-D Secure 2: the directory server reads the device data; the ACS always challenges (the app mandates it).
        val dsId = CardNetwork.valueOf(body["cardType"].asString).directoryServerId
        val jwe = JWEObject.parse(body["sdkEncData"].asString)
        val epk = (jwe.header.ephemeralPublicKey as ECKey).toECPublicKey()
        val dsSecret = Crypto.generateECDHSecret(epk, directoryServerPrivateKey(DirectoryServer.lookupById(dsId)!!), dsId)
        p.deviceData = JsonParser.parseString(String(
            ContentCryptoProvider.decrypt(jwe.header, null, jwe.iv, jwe.cipherText, jwe.authTag, dsSecret, JWEJCAContext())
        )).asJsonObject

        val acsKey = ECKeyGenerator(Curve.P_256).generate()
        val sdkKey = ECKey.parse(body["sdkEphemPubKey"].toString())
        val secret = Crypto.generateECDHSecret(sdkKey.toECPublicKey(), acsKey.toECPrivateKey(), body["sdkReferenceNumber"].asString)
        val challenge = Challenge(p, UUID.randomUUID().toString(), secret, "%06d".format(random.nextInt(1_000_000)))
        challenges[challenge.acsTransID] = challenge
        texts += challenge.code
        val content = mapOf(
            "acsURL" to "${server.url}/acs", "acsEphemPubKey" to acsKey.toPublicJWK().toJSONObject(),
            "sdkEphemPubKey" to sdkKey.toJSONObject(),
        )
        val signed = JWSObject(JWSHeader(JWSAlgorithm.ES256), Payload(server.gson.toJson(content)))
        signed.sign(ECDSASigner(acsSigningKey))
        return answer(p) + mapOf(
            "result" to "Challenge Required", "acsSignedContent" to signed.serialize(), "acsTransID" to challenge.acsTransID,
            "threeDSServerTransID" to UUID.randomUUID().toString(), "messageVersion" to "2.2.0",
        )
    }

    /** After the challenge: the payment succeeds only if the ACS authenticated the cardholder. */
    private fun complete(receiptId: String): Map<String, Any?> {
        val challenge = challenges.values.first { it.payment.receiptId == receiptId }
        challenge.payment.status = if (challenge.transStatus == "Y") "Success" else "Declined"
        return answer(challenge.payment)
    }

    /** The ACS: decrypts each CReq with the challenge's key (the JWE's kid is the acsTransID), answers an encrypted CRes. */
    private fun acs(ex: HttpExchange) {
        val body = server.body(ex)
        if (body.startsWith("{")) {
            val error = JsonParser.parseString(body).asJsonObject
            acsErrors += error
            error["acsTransID"]?.let { challenges[it.asString]?.transStatus = "N" }
            return server.respond(ex, 200, "")
        }
        val jwe = JWEObject.parse(body)
        val c = challenges.getValue(jwe.header.keyID)
        jwe.decrypt(DirectDecrypter(c.secret))
        val creq = JsonParser.parseString(jwe.payload.toString()).asJsonObject
        creq["challengeDataEntry"]?.let { c.transStatus = if (it.asString == c.code) "Y" else "N" }
        if (creq.has("challengeCancel")) c.transStatus = "N"
        val done = c.transStatus != null
        val cres = listOf("messageVersion", "threeDSServerTransID", "acsTransID", "sdkTransID").associateWith { creq[it] } + mapOf(
            "messageType" to "CRes", "acsCounterAtoS" to creq["sdkCounterStoA"],
            "challengeCompletionInd" to if (done) "Y" else "N", "transStatus" to c.transStatus,
        ) + if (done) emptyMap() else mapOf(
            "acsUiType" to acsUiType, "challengeInfoText" to "Enter the code we sent to your phone.",
            "challengeInfoLabel" to "Code", "issuerImage" to mapOf("medium" to "${server.url}/acs/issuer.png"),
        )
        val answer = JWEObject(JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256).keyID(c.acsTransID).build(), Payload(server.gson.toJson(cres)))
        answer.encrypt(DirectEncrypter(c.secret))
        server.respond(ex, 200, answer.serialize(), "application/jose")
    }
}
