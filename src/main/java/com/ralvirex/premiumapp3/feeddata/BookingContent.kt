/*
 * A listed booking; only status is mutable, so BookingListController.updateBookings can set it in
 * place from events.
 */
package com.ralvirex.premiumapp3.feeddata

data class BookingContent(
    val bookingId: Int,
    var status: BookingStatus?,
    val vehicleColour: String?,
    val vehicleMake: String?,
    val vehicleModel: String?,
    val vehicleRegistration: String?,
    val price: Double?,
    val currency: String?
)
