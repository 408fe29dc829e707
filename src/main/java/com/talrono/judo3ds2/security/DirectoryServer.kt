package com.talrono.judo3ds2.security

/**
 * The card networks' directory servers by RID, each with the asset that holds its EC P-256 public
 * key: an X.509 certificate, or a bare Base64 X.509 public key when [isCertificate] is false.
 */
internal enum class DirectoryServer(
    val id: String,
    val keyID: String,
    val fileName: String,
    val isCertificate: Boolean,
    val algorithm: Algorithm = Algorithm.EC
) {
    VISA("A000000003", "ds-visa-1", "ds_visa.pem", true),
    MASTERCARD("A000000004", "ds-mastercard-1", "ds_mastercard.pub", false),
    AMEX("A000000025", "ds-amex-1", "ds_amex.der", true),
    JCB("A000000065", "ds-jcb-1", "ds_jcb.pub", false),
    DISCOVER("A000000152", "ds-discover-1", "ds_discover.pub", false);

    /** Key algorithms; the name is the KeyFactory algorithm. */
    enum class Algorithm { EC }

    companion object {
        /**
         * Null for an RID no entry has. Each CardNetwork directoryServerId must equal one id here,
         * or the lookup for that network finds nothing.
         */
        fun lookupById(id: String): DirectoryServer? = entries.firstOrNull { it.id == id }
    }
}
