/*
 * Encrypts a JWE payload with a content encryption key supplied by the caller, while extending
 * ECDHEncrypter with the recipient's EC public key. encrypt checks the key length against the
 * header's enc and optionally compresses the clear text. It then binds the header as AAD and seals
 * the text with AES-CBC plus HMAC or with AES-GCM, using a fresh IV from the inherited JCA
 * context. No key agreement runs inside encrypt; the given key is used as is.
 */
package com.talrono.judo3ds2.security

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWECryptoParts
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.KeyLengthException
import com.nimbusds.jose.crypto.ECDHEncrypter
import com.nimbusds.jose.crypto.impl.AAD
import com.nimbusds.jose.crypto.impl.AESCBC
import com.nimbusds.jose.crypto.impl.AESGCM
import com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage
import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText
import com.nimbusds.jose.crypto.impl.DeflateHelper
import com.nimbusds.jose.crypto.impl.ECDHCryptoProvider
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jose.util.ByteUtils
import com.nimbusds.jose.util.Container
import java.security.interfaces.ECPublicKey
import javax.crypto.SecretKey

/**
 * key is exposed as a property and used directly as the content key, while the EC public key is
 * handed to the ECDHEncrypter base.
 */
internal class TransactionEncrypter @Throws(JOSEException::class) constructor(val key: SecretKey, public: ECPublicKey) : ECDHEncrypter(public, key) {

    @Throws(JOSEException::class)
    override fun encrypt(header: JWEHeader, clearText: ByteArray): JWECryptoParts {

        val enc = header.encryptionMethod
        // For example, a 128-bit key passes only for A128GCM, because A128CBC_HS256 requires 256
        // bits.
        if (enc.cekBitLength() != ByteUtils.bitLength(key.encoded)) {
            throw KeyLengthException(enc.cekBitLength(), enc)
        }

        if (enc.cekBitLength() != ByteUtils.bitLength(key.encoded)) {
            throw KeyLengthException(
                "The Content Encryption Key (CEK) length for $enc must be ${enc.cekBitLength()} bits"
            )
        }

        val plainText = DeflateHelper.applyCompression(header, clearText)

        val authData = AAD.compute(header)
        val iv: ByteArray

        // Only these two enc methods are handled; any other is rejected, with a message listing
        // ECDHCryptoProvider's supported set.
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
                val ivContainer = Container(AESGCM.generateIV(jcaContext.secureRandom))
                val result = AESGCM.encrypt(
                    key, ivContainer, plainText, authData,
                    jcaContext.contentEncryptionProvider
                )
                // The GCM call may replace the IV in its container, so it is read back so that the
                // IV sent matches the one used.
                iv = ivContainer.get()
                result
            }
            else -> throw JOSEException(
                AlgorithmSupportMessage.unsupportedEncryptionMethod(
                    header.encryptionMethod, ECDHCryptoProvider.SUPPORTED_ENCRYPTION_METHODS
                )
            )
        }

        // The encrypted-key part is null, so the content key itself never appears in the output.
        return JWECryptoParts(
            header,
            null,
            Base64URL.encode(iv),
            Base64URL.encode(authCipherText.cipherText),
            Base64URL.encode(authCipherText.authenticationTag)
        )
    }
}
