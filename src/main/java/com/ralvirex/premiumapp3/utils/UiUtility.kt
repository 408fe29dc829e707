package com.ralvirex.premiumapp3.utils

import com.ralvirex.premiumapp3.feeddata.BookingContent

/**
 * When all four are blank or null, the result is an empty string.
 */
object UiUtility {
    /** Colour, make, model and registration joined, blanks left out, e.g. "Red, Prius, AB12". */
    fun getVehicleDetails(booking: BookingContent): String =
        listOf(booking.vehicleColour, booking.vehicleMake, booking.vehicleModel, booking.vehicleRegistration)
            .filterNot { it.isNullOrBlank() }
            .joinToString()
}
