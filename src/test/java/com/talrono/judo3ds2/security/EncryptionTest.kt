/*
 * Tests the 3DS SDK's encryption against nimbus-jose primitives. The first test encrypts device
 * data for each directory server with an ephemeral ECDH key pair and the server's asset
 * certificate. It then repeats the server's side, ECDH with the private key followed by the same
 * Concat KDF, and decrypts. The second test encrypts challenge requests with a direct key and
 * checks that the wrong algorithm or key length is refused. The third test expects a directory
 * server id that matches no known server to fail.
 */
package com.talrono.judo3ds2.security

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWECryptoParts
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.KeyLengthException
import com.nimbusds.jose.crypto.DirectDecrypter
import com.nimbusds.jose.crypto.impl.ConcatKDF
import com.nimbusds.jose.crypto.impl.ContentCryptoProvider
import com.nimbusds.jose.crypto.impl.ECDH
import com.nimbusds.jose.jca.JWEJCAContext
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.util.Base64URL
import com.talrono.judo3ds2.exception.SDKRuntimeException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.directoryServerPrivateKey

@RunWith(RobolectricTestRunner::class)
class EncryptionTest {

    private val assets = RuntimeEnvironment.getApplication().assets
    private val text = "{\"DD\":{\"C001\":\"Android\"}}"

    /**
     * Joins the five parts into compact form. Absent parts, such as the encrypted key under
     * ECDH-ES or dir, become empty strings so that parse still accepts the result.
     */
    private fun compact(p: JWECryptoParts) = JWEObject.parse(
        listOf(p.header.toBase64URL(), p.encryptedKey, p.initializationVector, p.cipherText, p.authenticationTag)
            .joinToString(".") { it?.toString() ?: "" }
    )

    @Test
    fun deviceDataDecryptsWithEachDirectoryServersPrivateKey() {
        DirectoryServer.entries.forEach { ds ->
            val sdkKeys = Crypto.generateEphemeralKeyPair()
            val dsKey = CertificatePublicKeyProvider(assets, ds.id).publicKey as ECPublicKey
            // The server's side at 680 uses ds.id as party V info, so the secret must be derived
            // with the same id for decryption to succeed.
            val secret = Crypto.generateECDHSecret(dsKey, sdkKeys.private as ECPrivateKey, ds.id)
            val header = JWEHeader.Builder(JWEAlgorithm.ECDH_ES, EncryptionMethod.A128CBC_HS256).keyID(ds.keyID)
                .ephemeralPublicKey(ECKey.Builder(Curve.P_256, sdkKeys.public as ECPublicKey).build()).build()
            val jwe = compact(TransactionEncrypter(secret, dsKey).encrypt(header, text.toByteArray()))

            // The directory server's side: ECDH with its private key, then the same Concat KDF.
            val z = ECDH.deriveSharedSecret((jwe.header.ephemeralPublicKey as ECKey).toECPublicKey(), directoryServerPrivateKey(ds), null)
            // Concat KDF with SHA-256, producing a 256-bit key, which is the key length
            // A128CBC_HS256 needs. The algorithm id is empty, party U info is null, party V info
            // is ds.id and the public info is 256.
            val key = ConcatKDF("SHA-256").deriveKey(
                z, 256, ConcatKDF.encodeStringData(null), ConcatKDF.encodeDataWithLength(null as Base64URL?),
                ConcatKDF.encodeDataWithLength(Base64URL.encode(ds.id)), ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData()
            )
            val clear = ContentCryptoProvider.decrypt(jwe.header, null, jwe.iv, jwe.cipherText, jwe.authTag, key, JWEJCAContext())
            assertEquals(ds.name, text, String(clear))
        }
    }

    @Test
    fun cReqDecryptsWithTheSameSecretAndWrongAlgOrKeyLengthIsRefused() {
        val a = Crypto.generateEphemeralKeyPair()
        val b = Crypto.generateEphemeralKeyPair()
        val secret = Crypto.generateECDHSecret(a.public as ECPublicKey, b.private as ECPrivateKey, "ref")
        // The first 16 bytes of the secret form a 128-bit key for A128GCM. The full secret serves
        // A128CBC_HS256, which takes 256 bits.
        val half = SecretKeySpec(secret.encoded.copyOf(16), "AES")
        listOf(EncryptionMethod.A128CBC_HS256 to secret, EncryptionMethod.A128GCM to half).forEach { (enc, key) ->
            val jwe = compact(CReqTransactionEncrypter(key).encrypt(JWEHeader(JWEAlgorithm.DIR, enc), text.toByteArray()))
            jwe.decrypt(DirectDecrypter(key))
            assertEquals(text, jwe.payload.toString())
        }

        val bytes = text.toByteArray()
        assertThrows(JOSEException::class.java) {
            // The challenge-request encrypter refuses A256KW key wrapping.
            CReqTransactionEncrypter(secret).encrypt(JWEHeader(JWEAlgorithm.A256KW, EncryptionMethod.A128CBC_HS256), bytes)
        }
        assertThrows(KeyLengthException::class.java) {
            // A 128-bit key is too short for A128CBC_HS256.
            CReqTransactionEncrypter(half).encrypt(JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256), bytes)
        }
        assertThrows(KeyLengthException::class.java) {
            // A 256-bit ECDH secret does not fit A128GCM.
            TransactionEncrypter(secret, a.public as ECPublicKey).encrypt(JWEHeader(JWEAlgorithm.ECDH_ES, EncryptionMethod.A128GCM), bytes)
        }
    }

    @Test
    fun badDirectoryServerIdFails() {
        // Neither id matches a known directory server, so reading the public key throws.
        listOf("A0003", "A000000999").forEach { id ->
            assertThrows(SDKRuntimeException::class.java) { CertificatePublicKeyProvider(assets, id).publicKey }
        }
    }
}
