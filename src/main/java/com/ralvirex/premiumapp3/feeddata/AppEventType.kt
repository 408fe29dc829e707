/*
 * Gson maps each kind from the number in its @SerializedName, so "8" becomes Completed.
 * eventTypeNumber carries the same number, and the two must stay equal because both stand for one
 * kind.
 */
package com.ralvirex.premiumapp3.feeddata

import com.google.gson.annotations.SerializedName

/**
 * Booking event kinds; the server and push messages send the number.
 */
enum class AppEventType(val eventTypeNumber: Int) {
    @SerializedName("1") Confirmed(1),
    @SerializedName("2") DriverOffered(2),
    @SerializedName("3") DriverRejected(3),
    @SerializedName("4") Dispatched(4),
    @SerializedName("5") FollowOnDriverAssigned(5),
    @SerializedName("6") VehicleArrived(6),
    @SerializedName("7") PassengerOnBoard(7),
    @SerializedName("8") Completed(8),
    @SerializedName("9") Cancelled(9),
    @SerializedName("10") NoFare(10),
    @SerializedName("11") PaymentRequired(11),
    @SerializedName("12") PartialPayment(12),
    @SerializedName("13") LocationUpdate(13)
}
