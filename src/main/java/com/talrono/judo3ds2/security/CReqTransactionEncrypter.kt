/*
 * Encrypts a JWE payload under the direct (dir) algorithm, where the shared secret key is itself
 * the content encryption key, so no encrypted key is produced. encrypt first rejects any other alg
 * and any key whose length does not match the header's enc method. It then optionally compresses
 * the clear text, binds the header as additional authenticated data, and seals it with AES-CBC
 * plus HMAC or with AES-GCM, using a fresh random IV from the inherited JCA context. The result is
 * returned as Base64URL parts for the caller to assemble.
 */
package com.talrono.judo3ds2.security

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWECryptoParts
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.KeyLengthException
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.crypto.impl.AAD
import com.nimbusds.jose.crypto.impl.AESCBC
import com.nimbusds.jose.crypto.impl.AESGCM
import com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage
import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText
import com.nimbusds.jose.crypto.impl.DeflateHelper
import com.nimbusds.jose.crypto.impl.DirectCryptoProvider
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jose.util.ByteUtils
import com.nimbusds.jose.util.Container
import javax.crypto.SecretKey

internal class CReqTransactionEncrypter @Throws(KeyLengthException::class) constructor(secret: SecretKey) : DirectEncrypter(secret) {

    @Throws(JOSEException::class)
    override fun encrypt(header: JWEHeader, clearText: ByteArray): JWECryptoParts {
        // Check algorithm
        val alg = header.algorithm
        // Only direct key use is accepted, and any other alg is refused before the key is touched.
        if (alg != JWEAlgorithm.DIR) {
            throw JOSEException("Invalid alg $alg")
        }

        // The key must have exactly the bit length the enc method needs, for example 256 bits for
        // A128CBC_HS256 (half for AES, half for HMAC) and 128 bits for A128GCM.
        val enc = header.encryptionMethod

        // Check key length
        if (enc.cekBitLength() != ByteUtils.bitLength(key.encoded)) {
            throw KeyLengthException(enc.cekBitLength(), enc)
        }

        if (enc.cekBitLength() != ByteUtils.bitLength(key.encoded)) {
            throw KeyLengthException(
                "The Content Encryption Key (CEK) length for $enc must be ${enc.cekBitLength()} bits"
            )
        }

        // Compression runs only when the header requests it; otherwise the bytes pass through
        // unchanged.
        val plainText = DeflateHelper.applyCompression(header, clearText)

        // The AAD is computed from the encoded header, so any change to the header makes the
        // authentication tag fail on decryption.
        val authData = AAD.compute(header)
        val iv: ByteArray

        val authCipherText: AuthenticatedCipherText = when (header.encryptionMethod) {
            EncryptionMethod.A128CBC_HS256 -> {
                iv = AESCBC.generateIV(jcaContext.secureRandom)
                AESCBC.encryptAuthenticated(
                    key, iv, plainText, authData,
                    jcaContext.contentEncryptionProvider,
                    jcaContext.macProvider
                )
            }
            EncryptionMethod.A128GCM -> {
                // AESGCM.encrypt takes the IV in a Container because the call may replace it, so
                // the IV is read back afterwards to send the one actually used.
                val ivContainer = Container(AESGCM.generateIV(jcaContext.secureRandom))
                val result = AESGCM.encrypt(
                    key, ivContainer, plainText, authData,
                    jcaContext.contentEncryptionProvider
                )
                iv = ivContainer.get()
                result
            }
            else -> throw JOSEException(
                AlgorithmSupportMessage.unsupportedEncryptionMethod(
                    header.encryptionMethod, DirectCryptoProvider.SUPPORTED_ENCRYPTION_METHODS
                )
            )
        }

        // The encrypted-key part is null because in dir mode the content key is never wrapped into
        // the output.
        return JWECryptoParts(
            header,
            null,
            Base64URL.encode(iv),
            Base64URL.encode(authCipherText.cipherText),
            Base64URL.encode(authCipherText.authenticationTag)
        )
    }
}
