/*
 * Receives each CardTransactionManager result on the main thread.
 */
package com.talrono.judokit.android.service

import com.talrono.judokit.android.model.JudoPaymentResult

interface CardTransactionManagerResultListener {
    fun onCardTransactionResult(result: JudoPaymentResult)
}
