/*
 * Holds the options for one payment as an immutable parcelable value. It reaches JudoActivity in
 * an Intent under JUDO_OPTIONS, or goes to CardTransactionManager.configureWith. The nested
 * Builder starts from a Judo with only the widget type set and replaces it with a copy on each
 * setter, so build returns whatever the last setter left. PAYMENT_SUCCESS, PAYMENT_ERROR and
 * PAYMENT_CANCELLED are the result codes JudoActivity finishes with.
 */
package com.talrono.judokit.android

import android.os.Parcelable
import com.talrono.judokit.android.model.Amount
import com.talrono.judokit.android.model.Authorization
import com.talrono.judokit.android.model.CardNetwork
import com.talrono.judokit.android.model.ChallengeRequestIndicator
import com.talrono.judokit.android.model.GooglePayConfiguration
import com.talrono.judokit.android.model.PaymentWidgetType
import com.talrono.judokit.android.model.Reference
import kotlinx.parcelize.Parcelize

/** Intent extra under which a [Judo] reaches [JudoActivity]. */
const val JUDO_OPTIONS = "com.talrono.judokit.android.options"

/** Activity result codes that [JudoActivity] sets. */
const val PAYMENT_SUCCESS = 1
const val PAYMENT_ERROR = 2
/**
 * Equals Activity.RESULT_CANCELED, so an activity that closes without setting a result reports the
 * same code as a dismissed Google Pay sheet.
 */
const val PAYMENT_CANCELLED = 0

/** The options of one payment: widget type, merchant, amount, references and the gateway credentials. */
@Parcelize
data class Judo(
    val paymentWidgetType: PaymentWidgetType,
    val judoId: String? = null,
    val isSandboxed: Boolean = false,
    val amount: Amount? = null,
    val reference: Reference? = null,
    val authorization: Authorization? = null,
    val emailAddress: String? = null,
    val phoneCountryCode: String? = null,
    val mobileNumber: String? = null,
    val challengeRequestIndicator: ChallengeRequestIndicator? = null,
    val threeDSTwoMaxTimeout: Int = 30,
    val googlePayConfiguration: GooglePayConfiguration? = null,
    val supportedCardNetworks: Array<CardNetwork>? = null,
) : Parcelable {

    class Builder(type: PaymentWidgetType) {
        /**
         * Each setter swaps this for a copy, so a Judo already returned by build is not changed by
         * later setters.
         */
        private var judo = Judo(type)

        fun setJudoId(value: String?) = apply { judo = judo.copy(judoId = value) }
        fun setIsSandboxed(value: Boolean) = apply { judo = judo.copy(isSandboxed = value) }
        fun setAmount(value: Amount) = apply { judo = judo.copy(amount = value) }
        fun setReference(value: Reference?) = apply { judo = judo.copy(reference = value) }
        fun setAuthorization(value: Authorization?) = apply { judo = judo.copy(authorization = value) }
        fun setEmailAddress(value: String?) = apply { judo = judo.copy(emailAddress = value) }
        fun setPhoneCountryCode(value: String?) = apply { judo = judo.copy(phoneCountryCode = value) }
        fun setMobileNumber(value: String?) = apply { judo = judo.copy(mobileNumber = value) }
        fun setChallengeRequestIndicator(value: ChallengeRequestIndicator) = apply { judo = judo.copy(challengeRequestIndicator = value) }
        /**
         * The challenge screen waits this many minutes, and the gateway gets it as two digits: 5
         * becomes "05" and 30 stays "30".
         */
        fun setThreeDSTwoMaxTimeout(minutes: Int) = apply { judo = judo.copy(threeDSTwoMaxTimeout = minutes) }
        fun setGooglePayConfiguration(value: GooglePayConfiguration) = apply { judo = judo.copy(googlePayConfiguration = value) }
        fun setSupportedCardNetworks(value: Array<CardNetwork>) = apply { judo = judo.copy(supportedCardNetworks = value) }
        fun build() = judo
    }
}
