/*
 * A booking's state; Gson matches the server's text against these constant names exactly.
 */
package com.ralvirex.premiumapp3.feeddata

enum class BookingStatus {
    Pending,
    Confirmed,
    DriverOffer,
    Rejected,
    Dispatched,
    Arrived,
    PassengerOnBoard,
    Completed,
    Cancelled,
    NoFare,
    PaymentRequired,
    Failed
}
