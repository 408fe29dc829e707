package com.talrono.judokit.android.service

import android.content.Context
import com.google.gson.Gson
import com.nimbusds.jose.JWECryptoParts
import com.talrono.judo3ds2.api.ApiCallback
import com.talrono.judokit.android.Judo
import com.talrono.judokit.android.R
import com.talrono.judokit.android.model.Authorization
import com.talrono.judokit.android.model.JudoPaymentResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The payment gateway the kit talks to. */
object JudoGateway {
    /** The gateway's base address; null takes the kit's own (judo_sandbox_url or judo_live_url, as the options say). */
    @JvmStatic
    var url: String? = null

    /** POSTs the options' common fields plus [fields] to [path]; blocks, so call it off the main thread. */
    internal fun post(context: Context, judo: Judo, path: String, fields: Map<String, Any?>): Reply {
        val base = url ?: context.getString(if (judo.isSandboxed) R.string.judo_sandbox_url else R.string.judo_live_url)
        // Map + keeps the right-hand value, so an entry in fields with the same key replaces the
        // common one. Gson leaves null values out.
        val body = mapOf(
            "judoId" to judo.judoId, "amount" to judo.amount?.amount, "currency" to judo.amount?.currency,
            "yourConsumerReference" to judo.reference?.consumerReference, "yourPaymentReference" to judo.reference?.paymentReference,
        ) + fields
        // For base B and path "payments", this posts to "B/payments".
        return when (val r = http("$base/$path", gson.toJson(body), "application/json", judo.authorization)) {
            is ApiCallback.OnResponse -> gson.fromJson(r.body, Reply::class.java)
            is ApiCallback.OnFailure -> Reply(result = "Error", message = r.exception.toString())
        }
    }
}

/** The gateway's answer; a challenge answer carries the ACS's signed content and the transaction ids. */
internal data class Reply(
    val receiptId: String? = null,
    val result: String? = null,
    val message: String? = null,
    val acsSignedContent: String? = null,
    val acsTransID: String? = null,
    val threeDSServerTransID: String? = null,
    val messageVersion: String? = null,
) {
    /**
     * A Success without a receiptId throws. A null message gives the result text, or "null" when
     * there is no result either.
     */
    fun toResult() = if (result == "Success") JudoPaymentResult.Success(receiptId!!) else JudoPaymentResult.Error(message ?: "$result")
}

/**
 * One shared instance, used from worker threads too, with Gson's defaults: null fields left out
 * and enums written by name.
 */
internal val gson = Gson()

/** One POST; the outcome is the response body or the I/O failure (an HTTP error status counts as one). */
internal fun http(url: String, body: String, type: String, authorization: Authorization? = null): ApiCallback = try {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", type)
    authorization?.let { connection.setRequestProperty("Authorization", it.header) }
    connection.outputStream.use { it.write(body.toByteArray()) }
    // HttpURLConnection throws IOException from inputStream for an HTTP error status, so that
    // status ends in OnFailure. Bodies are read and written as UTF-8.
    ApiCallback.OnResponse(connection.inputStream.use { it.readBytes().decodeToString() })
} catch (e: IOException) {
    ApiCallback.OnFailure(e)
}

/** Compact JWE serialization of encrypted parts (no encrypted key: the content key is agreed, not sent). */
internal fun JWECryptoParts.compact() = "${header.toBase64URL()}..$initializationVector.$cipherText.$authenticationTag"
