/*
 * Looks up the directory server entry for a given ID and loads that server's public key from an
 * app asset. The asset is either an X.509 certificate or a Base64 text file holding an
 * X.509-encoded public key. The entry's isCertificate flag picks which reader runs. Both keyID and
 * publicKey go through the directoryServer getter on every access, so the ID is validated and
 * looked up again each time and nothing is cached. Any read or parse failure surfaces as
 * SDKRuntimeException.
 */
package com.talrono.judo3ds2.security

import android.content.res.AssetManager
import android.util.Base64
import com.talrono.judo3ds2.exception.SDKRuntimeException
import com.talrono.judo3ds2.validateTenByteString
import java.security.KeyFactory
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Scanner

/** Provides access to the public key required for encryption.  */
internal class CertificatePublicKeyProvider(
    private val assetManager: AssetManager,
    private val directoryServerId: String
) {

    /**
     * This value is recomputed on every read. The ID format is validated first, then the lookup
     * fails with an exception when DirectoryServer has no matching entry.
     */
    private val directoryServer: DirectoryServer
        @Throws(SDKRuntimeException::class)
        get() {
            directoryServerId.validateTenByteString("directoryServerId")

            return DirectoryServer.lookupById(directoryServerId)
                ?: throw SDKRuntimeException(
                    "Either the ID provided was not found or no certificate name for that ID has been set."
                )
        }

    @Throws(SDKRuntimeException::class)
    private fun readCertificateFromAssets(fileName: String): Certificate {
        // Any failure, including a missing asset file, is reported as a certificate format error.
        try {
            // The asset stream is closed once the certificate is parsed, or on failure.
            return assetManager.open(fileName).use { inputStream ->
                val cf = CertificateFactory.getInstance("X.509")
                cf.generateCertificate(inputStream)
            }
        } catch (e: Throwable) {
            throw SDKRuntimeException("The certificate provided has an invalid format and could not be parsed.", cause = e.cause)
        }
    }

    @Throws(SDKRuntimeException::class)
    private fun readPublicKeyFromAssets(fileName: String, algorithm: String): PublicKey {
        try {
            // The \A delimiter makes Scanner return the whole stream as a single token, so the
            // file's Base64 text is read in full.
            return assetManager.open(fileName).use { inputStream ->
                val base64Key = Scanner(inputStream).useDelimiter("\\A").next()

                val publicKeyBytes = base64Key.toByteArray()
                // Decodes the Base64 text into the binary key bytes that X509EncodedKeySpec
                // expects.
                val decodedBytes = Base64.decode(publicKeyBytes, Base64.DEFAULT)

                // Instantiate a key factory for the required algorithm
                val keyFactory = KeyFactory.getInstance(algorithm)

                // Turn the Base64 decoded byte array into X509 public key encoded spec
                val keySpec = X509EncodedKeySpec(decodedBytes)

                return keyFactory.generatePublic(keySpec)
            }
        } catch (e: Throwable) {
            throw SDKRuntimeException("The key provided has an invalid format and could not be parsed.", cause = e.cause)
        }
    }

    /**
     * This comes from the looked-up entry and may be null. It still throws if the ID is invalid or
     * unknown.
     */
    val keyID: String?
        @Throws(SDKRuntimeException::class)
        get() = directoryServer.keyID

    val publicKey: PublicKey
        @Throws(SDKRuntimeException::class)
        get() {
            // The algorithm name is used only for raw key files, because a certificate carries its
            // own key type.
            val fileName = directoryServer.fileName
            val algorithm = directoryServer.algorithm.name

            return if (directoryServer.isCertificate) {
                readCertificateFromAssets(fileName).publicKey!!
            } else {
                readPublicKeyFromAssets(fileName, algorithm)
            }
        }
}
