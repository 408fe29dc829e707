/*
 * Gives each app test its own StandInServer with a Gateway and BookingService, and points the app
 * and the payment kit at it before each test. After each test it tears down MainActivity, the
 * profile, the service and the server. Helpers sign a user in, build or start MainActivity, pump
 * the main looper, and add bookings and events for USER.
 */
package com.ralvirex.premiumapp3

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralvirex.premiumapp3.services.ProfileController
import com.ralvirex.premiumapp3.services.ServiceController
import com.ralvirex.premiumapp3.services.SettingsController
import com.ralvirex.premiumapp3.ui.activities.MainActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.talrono.judokit.android.service.JudoGateway
import standin.BookingService
import standin.Gateway
import standin.StandInServer

/** The stand-in server, a signed-in user and MainActivity, as the app runs them. */
abstract class AppTestBase {
    /**
     * JUnit builds a new test instance per test method, so every test gets a fresh server.
     */
    val server = StandInServer()
    val gateway = Gateway(server)
    val bookings = BookingService(server, gateway)
    val app get() = RuntimeEnvironment.getApplication()
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun pointAtServer() {
        SettingsController.serverUrl = server.url
        JudoGateway.url = "${server.url}/gateway"
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        // Skipped when the test never built MainActivity.
        main?.pause()?.stop()?.destroy()
        ProfileController.logOut()
        ServiceController.setRunning(false)
        // Runs what the teardown posted before the server closes.
        idle()
        server.close()
    }

    fun signIn() = app.getSharedPreferences(ProfileController.PROFILE, 0).edit()
        .putString(ProfileController.PROFILE, """{"userName":"$USER","telephone":"+447700900123","countryId":1}""").commit()

    fun buildMain(intent: Intent? = null): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).also { main = it }

    fun startMain(): MainActivity = buildMain().setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run until [condition] holds, while the server answers. */
    fun await(condition: () -> Boolean) {
        // Ten seconds of wall-clock time; past that, check throws IllegalStateException.
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            idle()
            Thread.sleep(5)
        }
    }

    fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * extra is pasted inside the JSON object, so it must begin with a comma, for example a comma
     * followed by "price":5.
     */
    fun booking(id: Int, status: String, extra: String = "") =
        bookings.addBooking(USER, json("""{"bookingId":$id,"status":"$status","vehicleColour":"Red","vehicleMake":"","vehicleModel":"Prius","vehicleRegistration":"AB12"$extra}"""))

    /**
     * details is encoded as a JSON string, so the default {} is sent as the string "{}" rather
     * than as an object.
     */
    fun event(bookingId: Int, type: Int, status: String, time: Long, priority: Int = 1, details: String = "{}") =
        bookings.addEvent(USER, json("""{"eventType":$type,"bookingId":$bookingId,"timeStamp":$time,"priority":$priority,"status":"$status","details":${Gson().toJson(details)}}"""))

    companion object {
        const val USER = "rider@example.com"
    }
}
