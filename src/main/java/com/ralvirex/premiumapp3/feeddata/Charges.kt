/*
 * Each class is read from an AppEvent's details JSON; every field is nullable, so a missing key
 * leaves null instead of failing.
 */
package com.ralvirex.premiumapp3.feeddata

// The details of Cancelled, NoFare and PartialPayment events.

class CancellationCharge(
    val cancellationReason: String?,
    val cancellationCharge: Double?,
    val currency: String?,
    val isNoDriverAvailable: Boolean?
)

class NoFareCharge(val cancellationCharge: Double?, val currency: String?)

class PartialPayment(val currency: String?, val amountTaken: Double?, val amountRemaining: Double?)
