/*
 * Gathers key material helpers for encrypting transactions. They generate ephemeral P-256 key
 * pairs, derive a 256-bit shared key through ECDH followed by Concat KDF with SHA-256, produce
 * random UUID strings, and build 12-byte GCM IVs for each direction. The companion's publicKey and
 * privateKey are shared mutable state; reading either before it is assigned throws, because both
 * are lateinit. The referenceId feeds the key derivation, so both sides must use the same value to
 * arrive at the same key.
 */
package com.talrono.judo3ds2.security

import com.talrono.judo3ds2.exception.SDKRuntimeException
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton
import com.nimbusds.jose.crypto.impl.ConcatKDF
import com.nimbusds.jose.crypto.impl.ECDH
import com.nimbusds.jose.util.Base64URL
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import javax.crypto.SecretKey
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Utility class to hold encryption methods and keys.
 */
internal class Crypto private constructor() {

    companion object {

        lateinit var publicKey: PublicKey
        lateinit var privateKey: PrivateKey

        @Throws(NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class)
        fun generateEphemeralKeyPair(): KeyPair {
            val provider = BouncyCastleProvider()
            val spec = ECGenParameterSpec("P-256")
            // BouncyCastle is passed in directly, so key generation does not depend on which
            // providers are registered.
            val generator = KeyPairGenerator.getInstance("ECDH", provider)
            generator.initialize(spec, SecureRandom())

            return generator.generateKeyPair()
        }

        fun generateECDHSecret(publicKey: ECPublicKey?, privateKey: ECPrivateKey?, referenceId: String): SecretKey {
            try {

                // Replaces any registered "BC" provider with the Nimbus singleton instance before
                // the ECDH step runs.
                Security.removeProvider("BC")
                Security.addProvider(BouncyCastleProviderSingleton.getInstance())

                val zz = ECDH.deriveSharedSecret(publicKey, privateKey, null)

                // Concat KDF with a key length of 256 yields a 32-byte key. The algorithm ID and
                // party U info are empty, and party V info carries the referenceId bytes with a
                // length prefix.
                return ConcatKDF("SHA-256").deriveKey(
                    zz,
                    256,
                    ConcatKDF.encodeStringData(null),
                    ConcatKDF.encodeDataWithLength(null as Base64URL?),
                    ConcatKDF.encodeDataWithLength(Base64URL.encode(referenceId)),
                    ConcatKDF.encodeIntData(256),
                    ConcatKDF.encodeNoData()
                )
            } catch (e: Exception) {
                // Any failure, from provider setup, ECDH or the KDF, is wrapped with the original
                // exception as its cause.
                throw SDKRuntimeException("Failed to generate ECDH secret.", cause = e)
            }
        }

        fun generateUUID(): String {
            return UUID.randomUUID().toString()
        }

        fun getGcmIvAtoS(sdkCounterAtoS: Byte): ByteArray {
            return getGcmId(0xFF.toByte(), sdkCounterAtoS)
        }

        fun getGcmIvStoA(sdkCounterStoA: Byte): ByteArray {
            return getGcmId(0x00.toByte(), sdkCounterStoA)
        }

        /**
         * For example, getGcmIvAtoS(5) gives eleven 0xFF bytes followed by 0x05, and
         * getGcmIvStoA(5) gives eleven 0x00 bytes followed by 0x05. The counter is the only byte
         * that varies, so GCM IV uniqueness under one key rests on each direction's counter not
         * repeating.
         */
        private fun getGcmId(pad: Byte, counter: Byte): ByteArray {
            return ByteArray(12).apply {
                fill(pad)
                this[lastIndex] = counter
            }
        }
    }
}
