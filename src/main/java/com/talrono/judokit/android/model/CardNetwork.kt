package com.talrono.judokit.android.model

/**
 * Card networks: [typeId] is the card type number the booking server sends, [directoryServerId] the RID of the
 * network's 3-D Secure 2 directory server (DirectoryServer.lookupById).
 */
enum class CardNetwork(val typeId: Int, internal val directoryServerId: String) {
    /**
     * typeId 1 to 5 must match the numbers the booking server sends. directoryServerId must equal
     * a DirectoryServer id.
     */
    VISA(1, "A000000003"),
    MASTERCARD(2, "A000000004"),
    AMEX(3, "A000000025"),
    JCB(4, "A000000065"),
    DISCOVER(5, "A000000152");

    companion object {
        /** Throws NoSuchElementException for a number no network has. */
        fun withIdentifier(typeId: Int) = values().first { it.typeId == typeId }
    }
}
