/*
 * A card transaction's status; content is null when the answer omits it.
 */
package com.ralvirex.premiumapp3.feeddata

class TransactionStatusResult(val content: CreditCardTransactionStatus?) {
    enum class CreditCardTransactionStatus { PENDING, ACCEPTED, DECLINED }
}
