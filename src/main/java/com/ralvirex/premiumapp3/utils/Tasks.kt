package com.ralvirex.premiumapp3.utils

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.ralvirex.premiumapp3.services.CrashlyticsController
import com.ralvirex.premiumapp3.services.ProfileController
import com.ralvirex.premiumapp3.services.SettingsController
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors

/**
 * The one feed mechanism: a feed POSTs its own fields as JSON to `<server>/api/<feed name>` off the
 * main thread and parses the JSON answer into its payload. Back on the main thread, the result goes
 * to the caller's lambda when there is one, else the feed itself is posted on the Bus.
 */
abstract class Tasks<P>(@Transient private val payloadType: Type) {

    /**
     * TIMEOUT is only a connect or read timeout. Every other error is FAILED.
     */
    enum class State { SUCCESS, FAILED, TIMEOUT }

    /**
     * Transient fields are skipped by Gson, so state, payload and payloadType never go into the
     * request body.
     */
    @Transient
    var state: State? = null

    @Transient
    var payload: P? = null

    open val isSuccess: Boolean
        get() = state == State.SUCCESS

    protected fun execute(onResult: ((P?) -> Unit)? = null) {
        // Serialized on the calling thread before queuing, so later field changes are not sent.
        val body = gson.toJson(this)
        val user = ProfileController.profile.userName
        // The endpoint is the class's simple name: GetPaymentMethods posts to
        // <server>/api/GetPaymentMethods. Renaming a feed class changes its URL.
        val url = URL("${SettingsController.serverUrl}/api/${javaClass.simpleName}")
        executor.execute {
            try {
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT
                connection.readTimeout = TIMEOUT
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The X-User header is sent only when the profile has a user name.
                user?.let { connection.setRequestProperty("X-User", it) }
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Any 2xx is success. An empty body parses to null, giving SUCCESS with a null
                // payload.
                if (connection.responseCode / 100 == 2) {
                    // Unparseable JSON throws into the generic catch and becomes FAILED.
                    payload = gson.fromJson(connection.inputStream.reader().use { it.readText() }, payloadType)
                    state = State.SUCCESS
                } else {
                    state = State.FAILED
                }
            } catch (e: SocketTimeoutException) {
                state = State.TIMEOUT
            } catch (e: Exception) {
                CrashlyticsController.recordException(e)
                state = State.FAILED
            }
            // onResult gets the payload, which is null after a failure on a fresh feed. Without a
            // lambda, the whole feed is posted on the Bus.
            handler.post { if (onResult != null) onResult(payload) else Bus.post(this) }
        }
    }

    companion object {
        /**
         * In milliseconds, so 20 s each for connect and for read.
         */
        private const val TIMEOUT = 20000
        private val gson = Gson()
        /**
         * Threads are made as needed, so concurrent feeds do not wait on one another.
         */
        private val executor = Executors.newCachedThreadPool()
        private val handler = Handler(Looper.getMainLooper())
    }
}
