package com.talrono.judokit.android.model

/** Whether the merchant asks the issuer for a 3-D Secure 2 challenge; [value] is the gateway's code. */
enum class ChallengeRequestIndicator(val value: String) {
    /**
     * Sent as the challengeRequestIndicator field; a null indicator leaves the field out.
     */
    CHALLENGE_AS_MANDATE("challengeAsMandate")
}
