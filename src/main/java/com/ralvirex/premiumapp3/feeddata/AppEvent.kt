package com.ralvirex.premiumapp3.feeddata

/**
 * One booking event; [details] is the event kind's own JSON (e.g. a CancellationCharge).
 */
data class AppEvent(
    val eventType: AppEventType?,
    val bookingId: Int,
    val timeStamp: Long,
    val priority: Int,
    val status: BookingStatus?,
    val details: String?
)
