// Stand-in for the booking service and its PayPal order and 3-D Secure pages: keeps each user's
// bookings, events, push tokens, ratings, payment methods and each booking's transaction status,
// and answers the app's feeds (POST /api/<feed name>, user in the X-User header) from that state.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap

class BookingService(private val server: StandInServer, private val gateway: Gateway) {

    class User {
        val bookings = ConcurrentHashMap<Int, JsonObject>()
        val events = mutableListOf<JsonObject>()
        val paymentMethods = mutableListOf<JsonObject>()
        val recentAddresses = mutableListOf<String>()
        var pushToken: String? = null
        var loyaltyPoints = 0
    }

    val users = ConcurrentHashMap<String, User>()
    val ratings = ConcurrentHashMap<Int, Int>()
    /** PENDING, ACCEPTED or DECLINED per booking id, as CheckTransactionStatus reads it. */
    val transactionStatus = ConcurrentHashMap<Int, String>()
    val payPalOrders = ConcurrentHashMap<String, JsonObject>()
    var payPalTokensAvailable = true
    private var nextOrder = 1

    fun user(name: String): User = users.getOrPut(name) { User() }

    /** Adds a booking as the dispatch system would: a BookingContent object, with `offerPayment`
     *  / `payAtEnd` saying how it is paid ({"appInitiatedPurchase":{…}} or {"threeDSecure":true}). */
    fun addBooking(userName: String, booking: JsonObject) {
        user(userName).bookings[booking["bookingId"].asInt] = booking
    }

    /** Adds an event and moves its booking to the event's status. */
    fun addEvent(userName: String, event: JsonObject) = synchronized(this) {
        val user = user(userName)
        user.events += event
        event["status"]?.let { user.bookings[event["bookingId"].asInt]?.add("status", it) }
    }

    /** Loads a user's {"bookings": […], "paymentMethods": […]}. */
    fun load(userName: String, data: JsonObject) {
        data.getAsJsonArray("bookings")?.forEach { addBooking(userName, it.asJsonObject) }
        data.getAsJsonArray("paymentMethods")?.forEach { user(userName).paymentMethods += it.asJsonObject }
    }

    init {
        feed("GetBookingList") { user, _ -> JsonArray().apply { user.bookings.values.forEach { add(it) } } }
        feed("GetAppEventsForUser") { user, request ->
            val since = request["lastEventUpdate"].asLong
            synchronized(this) { JsonArray().apply { user.events.filter { it["timeStamp"].asLong > since }.forEach { add(it) } } }
        }
        feed("GetAppBookingById") { user, request ->
            JsonObject().apply { add("bookingContent", user.bookings[request["bookingId"].asInt]) }
        }
        feed("RegisterDeviceForToken") { user, request -> user.pushToken = request["token"].asString; JsonObject() }
        feed("RateBooking") { _, request -> ratings[request["bookingId"].asInt] = request["rating"].asInt; JsonObject() }
        feed("GetRecentAddresses") { user, _ -> server.gson.toJsonTree(user.recentAddresses) }
        feed("GetRecentAddressesForLocation") { user, _ -> server.gson.toJsonTree(user.recentAddresses.take(3)) }
        feed("GetLoyalty") { user, _ -> JsonObject().apply { addProperty("points", user.loyaltyPoints) } }
        feed("GetPaymentMethods") { user, _ -> JsonArray().apply { user.paymentMethods.forEach { add(it) } } }
        feed("AppConfirmOffer") { user, request ->
            val bookingId = request["bookingId"].asInt
            paymentContent(bookingId, user.bookings[bookingId]?.getAsJsonObject("offerPayment")).apply { addProperty("bookingId", bookingId) }
        }
        feed("PayAtEnd") { user, request ->
            val bookingId = request["bookingId"].asInt
            val method = user.paymentMethods.first { it["paymentMethod"].asInt == request["paymentMethod"].asInt }
            if (method["declined"]?.asBoolean == true) null
            else paymentContent(bookingId, user.bookings[bookingId]?.getAsJsonObject("payAtEnd"), "threeDAuthResult").apply {
                if (size() == 0) {
                    transactionStatus[bookingId] = "ACCEPTED"
                    addProperty("successPayment", true)
                    addProperty("paymentStatus", "SUCCESS")
                }
            }
        }
        feed("CheckTransactionStatus") { user, request ->
            val bookingId = request["bookingId"].asInt
            val status = listOf("offerPayment", "payAtEnd").firstNotNullOfOrNull {
                user.bookings[bookingId]?.getAsJsonObject(it)?.getAsJsonObject("appInitiatedPurchase")
                    ?.getAsJsonObject("judoAuthorization")?.get("paymentReference")?.asString?.let { cardStatus(it) }
            } ?: transactionStatus[bookingId] ?: "PENDING"
            JsonObject().apply { addProperty("content", status) }
        }
        feed("GetPayPalToken") { _, _ -> if (payPalTokensAvailable) JsonObject().apply { addProperty("token", "PAYPAL-${System.nanoTime()}") } else null }
        feed("TakePayPalPayment") { _, request ->
            if (request["authorization"]?.isJsonNull != false) return@feed null
            val data = request.getAsJsonObject("paymentData")
            val id = synchronized(this) { "ORDER-${nextOrder++}" }
            val order = JsonObject().apply {
                addProperty("id", id)
                addProperty("referenceId", data["reference"].asString)
                addProperty("status", "CREATED")
                add("links", server.gson.toJsonTree(listOf(mapOf("rel" to "approve", "url" to "${server.url}/paypal/approve/$id"))))
            }
            payPalOrders[id] = order
            order
        }
        feed("CheckOrderStatus") { _, request ->
            val order = payPalOrders.getValue(request["orderId"].asString)
            if (order["status"].asString == "APPROVED") order.addProperty("status", "COMPLETED")
            bookingOfReference(order["referenceId"].asString)?.let {
                transactionStatus[it] = if (order["status"].asString == "COMPLETED") "ACCEPTED" else "DECLINED"
            }
            order
        }
        // The pages a browser shows: the payer's answer (?result=pass or fail) redirects to the app's
        // return or cancel address.
        server.route("/paypal/approve/") { exchange ->
            val order = payPalOrders.getValue(exchange.requestURI.path.substringAfterLast('/'))
            val pass = server.query(exchange)["result"] ?: return@route server.respond(exchange, 200, page(exchange), "text/html")
            if (pass == "pass") order.addProperty("status", "APPROVED")
            server.redirect(exchange, "${server.url}/paypal/${if (pass == "pass") "return" else "cancel"}?token=${order["id"].asString}")
        }
        server.route("/threeds/") { exchange ->
            val bookingId = exchange.requestURI.path.substringAfterLast('/').toInt()
            val pass = server.query(exchange)["result"] ?: return@route server.respond(exchange, 200, page(exchange), "text/html")
            transactionStatus[bookingId] = if (pass == "pass") "ACCEPTED" else "DECLINED"
            server.redirect(exchange, "${server.url}/${if (pass == "pass") "ViewBooking" else "termurl"}/$bookingId")
        }
    }

    /** The booking's view of a card payment the gateway took: its status by payment reference. */
    private fun cardStatus(reference: String) = when (gateway.status(reference)) {
        null -> null
        "Success" -> "ACCEPTED"
        "Declined" -> "DECLINED"
        else -> "PENDING"
    }

    private fun page(exchange: HttpExchange) =
        "<html><body><a href=\"${exchange.requestURI.path}?result=pass\">Approve</a> <a href=\"${exchange.requestURI.path}?result=fail\">Cancel</a></body></html>"

    private fun bookingOfReference(reference: String): Int? =
        users.values.flatMap { it.bookings.values }.firstOrNull { booking ->
            listOf("offerPayment", "payAtEnd").any { booking.getAsJsonObject(it)?.getAsJsonObject("appInitiatedPurchase")?.get("reference")?.asString == reference }
        }?.get("bookingId")?.asInt

    /** The payment part of a confirm or pay-at-end answer, from the booking's payment description. */
    private fun paymentContent(bookingId: Int, payment: JsonObject?, threeDName: String = "threeDSecureResult") = JsonObject().apply {
        payment?.getAsJsonObject("appInitiatedPurchase")?.let { add("appInitiatedPurchase", it) }
        if (payment?.get("threeDSecure")?.asBoolean == true)
            add(threeDName, server.gson.toJsonTree(mapOf("threeDPageData" to mapOf("url" to "${server.url}/threeds/$bookingId"))))
    }

    /** Answers POST /api/[name] with {"content": …} for objects or the bare array; null answers 402. */
    private fun feed(name: String, answer: (User, JsonObject) -> com.google.gson.JsonElement?) {
        server.route("/api/$name") { exchange ->
            val user = user(exchange.requestHeaders.getFirst("X-User") ?: return@route server.respond(exchange, 401, "{}"))
            when (val result = answer(user, server.bodyJson(exchange))) {
                null -> server.respond(exchange, 402, "{}")
                is JsonArray -> server.json(exchange, result)
                else -> server.json(exchange, if (name in WRAPPED) JsonObject().apply { add("content", result) } else result)
            }
        }
    }

    companion object {
        private val WRAPPED = setOf("AppConfirmOffer", "PayAtEnd")
    }
}
