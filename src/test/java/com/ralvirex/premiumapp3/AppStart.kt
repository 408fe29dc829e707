/*
 * Runs MainActivity under Robolectric against a StandInServer loaded with one user's bookings from
 * a JSON file. It then prints the toasts, notifications and open fragments the user ends up with.
 * The app and the payment kit both point at the server before the activity starts, and the run
 * ends by closing the server.
 */
package com.ralvirex.premiumapp3

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.fragment.app.DialogFragment
import com.google.gson.JsonParser
import com.ralvirex.premiumapp3.events.EVENT_UI_SHOW_TOAST
import com.ralvirex.premiumapp3.services.ProfileController
import com.ralvirex.premiumapp3.services.SettingsController
import com.ralvirex.premiumapp3.ui.activities.MainActivity
import com.ralvirex.premiumapp3.utils.Bus
import com.talrono.judokit.android.service.JudoGateway
import java.io.File
import java.time.Duration
import org.greenrobot.eventbus.Subscribe
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BookingService
import standin.Gateway
import standin.StandInServer

/**
 * The start: runs the app under Robolectric against the stand-in server, loaded from the file that
 * -Dstart.input names, for -Dstart.seconds of main-looper time, and prints what the user was shown.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    /**
     * Called through Bus once run registers this object; each toast event is printed as a banner
     * line.
     */
    @Subscribe
    fun handle(event: EVENT_UI_SHOW_TOAST) = println("banner: ${event.title} | ${event.message}")

    @Test
    fun run() {
        val input = JsonParser.parseString(File(System.getProperty("start.input", "src/test/resources/start-sample.json")).readText()).asJsonObject
        // Each unit is one second of main-looper time, not of wall-clock time.
        val seconds = System.getProperty("start.seconds", "40").toLong()
        val user = input["user"].asString
        val app = RuntimeEnvironment.getApplication()
        StandInServer().use { server ->
            val bookings = BookingService(server, Gateway(server))
            bookings.load(user, input)
            SettingsController.serverUrl = server.url
            JudoGateway.url = "${server.url}/gateway"
            // Stores a profile with the file's user name, so the app starts signed in.
            app.getSharedPreferences(ProfileController.PROFILE, 0).edit().putString(ProfileController.PROFILE, """{"userName":"$user"}""").commit()
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            Bus.registerSubscriber(this)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // seconds is a Long, hence the comparison with 2L below; when seconds is below 2, the
            // file's events are never added.
            for (second in 1..seconds) {
                // The dispatch system makes the file's events once the app is up.
                if (second == 2L) input.getAsJsonArray("events")?.forEach { bookings.addEvent(user, it.asJsonObject) }
                // Advances the looper clock one second and runs what falls due; the real sleep
                // lets the server's threads answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(50)
            }
            val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            notifications.forEach { println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getString(Notification.EXTRA_TEXT)}") }
            // A fragment that is not a dialog prints booking_id from its arguments: 0 when the key
            // is absent, and null when it has no arguments.
            activity.supportFragmentManager.fragments.forEach {
                println(if (it is DialogFragment) "dialog open: ${it.tag}" else "screen open: ${it.tag} (booking ${it.arguments?.getInt("booking_id")})")
            }
        }
    }
}
