// Stand-in server: the booking service, the payment gateway (with its 3-D Secure 2 server, directory
// server and ACS) and the PayPal order pages can't be had, so one small in-process HTTP server on a
// free loopback port plays them. Each part registers its own paths on it and keeps its own state.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class StandInServer : AutoCloseable {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val gson = Gson()
    /** The path of every request received, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Base address, e.g. http://127.0.0.1:41234 (no trailing slash). */
    val url: String get() = "http://${http.address.address.hostAddress}:${http.address.port}"

    init {
        http.start()
    }

    /** Answers every request whose path starts with [path]; an exception becomes a 500 answer. */
    fun route(path: String, handler: (HttpExchange) -> Unit) {
        http.createContext(path) { exchange ->
            requests += exchange.requestURI.path
            try {
                handler(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, "{\"error\":${gson.toJson(e.toString())}}")
            } finally {
                exchange.close()
            }
        }
    }

    fun body(exchange: HttpExchange): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    fun bodyJson(exchange: HttpExchange): JsonObject = gson.fromJson(body(exchange), JsonObject::class.java) ?: JsonObject()

    fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.associate {
            val (k, v) = (it.split('=', limit = 2) + "")
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        } ?: emptyMap()

    fun respond(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    fun json(exchange: HttpExchange, value: Any?, status: Int = 200) = respond(exchange, status, gson.toJson(value))

    fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    override fun close() = http.stop(0)
}
