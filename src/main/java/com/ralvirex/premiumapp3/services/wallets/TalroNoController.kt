/*
 * Turns the server's JudoAuthorization into the payment kit's Reference and TokenAuthorization; a
 * null input gives null from both.
 */
package com.ralvirex.premiumapp3.services.wallets

import com.ralvirex.premiumapp3.feeddata.AppInitiatedPurchase.JudoAuthorization
import com.talrono.judokit.android.model.Authorization
import com.talrono.judokit.android.model.Reference
import com.talrono.judokit.android.model.TokenAuthorization

/**
 * Makes the payment kit's reference and authorization from the server's judoAuthorization.
 */
object TalroNoController {

    /**
     * When an authorization is present, both references must be non-null or the !! throws.
     */
    fun getReference(judoAuthorization: JudoAuthorization?): Reference? =
        judoAuthorization?.let { Reference(it.consumerReference!!, it.paymentReference!!) }

    /**
     * Only the token matters: with no token there is no authorization, even if references are set.
     */
    fun getAuthorization(judoAuthorization: JudoAuthorization?): Authorization? =
        judoAuthorization?.token?.let { TokenAuthorization(it) }
}
