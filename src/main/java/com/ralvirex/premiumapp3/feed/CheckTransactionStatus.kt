/*
 * Asks for the card transaction status of bookingId; the answer's content is PENDING, ACCEPTED,
 * DECLINED or null.
 */
package com.ralvirex.premiumapp3.feed

import com.ralvirex.premiumapp3.feeddata.TransactionStatusResult
import com.ralvirex.premiumapp3.utils.Tasks

class CheckTransactionStatus(val bookingId: Int) : Tasks<TransactionStatusResult>(TransactionStatusResult::class.java) {
    companion object {
        fun perform(bookingId: Int) = CheckTransactionStatus(bookingId).execute()
    }
}
