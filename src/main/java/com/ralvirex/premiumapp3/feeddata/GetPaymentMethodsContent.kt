package com.ralvirex.premiumapp3.feeddata

/** One of the user's payment methods: its server id and what the user sees. */
class GetPaymentMethodsContent(val paymentMethod: Int?, val description: String?)
