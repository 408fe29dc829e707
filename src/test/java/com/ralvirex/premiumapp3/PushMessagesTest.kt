/*
 * Tests the push route from a data message to what the user sees. Messages go to the messaging
 * service the manifest registers. Each valid event becomes one notification on the event channel,
 * and tapping it opens MainActivity with the booking id. A "Journey completed" push can carry a
 * "Rate journey" action, which opens the rating dialog both on a cold start and as a new intent.
 * Malformed or unknown messages show nothing. A push that arrives while the app runs triggers an
 * immediate poll and a toast instead of a notification. A new token is registered only once the
 * user is signed in.
 */
package com.ralvirex.premiumapp3

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralvirex.premiumapp3.receivers.FirebaseMsgController
import com.ralvirex.premiumapp3.services.PreferencesController
import com.ralvirex.premiumapp3.services.PresentationController
import com.ralvirex.premiumapp3.ui.activities.MainActivity
import com.ralvirex.premiumapp3.ui.fragments.RateBookingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest : AppTestBase() {

    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager)

    /** The messaging service the manifest registers, created as Android would. */
    private fun messagingService(): FirebaseMessagingService {
        // single() fails unless the app registers exactly one handler for messaging events.
        val info = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single()
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildService(Class.forName(info.serviceInfo.name) as Class<Service>).create().get() as FirebaseMessagingService
    }

    /**
     * Builds a data-only message and passes it straight to the service, as the messaging library
     * would.
     */
    private fun deliver(vararg data: Pair<String, String>) =
        messagingService().onMessageReceived(RemoteMessage.Builder("sender").setData(data.toMap()).build())

    /**
     * The booking id is always 42. The parameters go as a JSON array of strings.
     */
    private fun push(type: Int, vararg parameters: String) =
        deliver("event_type" to "$type", "booking_id" to "42", "parameters" to com.google.gson.Gson().toJson(parameters))

    private fun assertShown(title: String, text: String): Notification {
        // Exactly one notification may be showing.
        val notification = notifications.allNotifications.single()
        assertEquals(FirebaseMsgController.EVENT_SERVICE_CHANNEL_ID, notification.channelId)
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT))
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(42, intent.extras!!.get(FirebaseMsgController.EVENT_BOOKING_ID))
        return notification
    }

    @Test
    fun appStartsWithChannelAndKoin() {
        assertNotNull(manager.getNotificationChannel(FirebaseMsgController.EVENT_SERVICE_CHANNEL_ID))
        val koin = GlobalContext.get()
        assertNotNull(koin.get<FirebaseMsgController>())
        assertNotNull(koin.get<PresentationController>())
        assertTrue(startMain().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
    }

    @Test
    fun eachEventKindBecomesANotification() {
        // The first value is the event type and the rest are its parameters by position. Empty
        // strings fill unused positions. For example (12, "GBP", "5", "7.5") gives "£5.00 was
        // paid; £7.50 remains to be paid."
        val cases = listOf(
            Triple(arrayOf(1), "Booking confirmed", "Your booking has been confirmed."),
            Triple(arrayOf(2), "Driver allocated", "A driver has been allocated to your booking."),
            Triple(arrayOf(3), "Booking re-sent", "The driver declined; your booking has been sent to another driver."),
            Triple(arrayOf(4), "Vehicle dispatched", "Your vehicle is on its way to the pickup."),
            Triple(arrayOf(7, "1"), "Passenger on board", "Enjoy your journey."),
            Triple(arrayOf(11, "12.5", "GBP"), "Payment required", "Please pay £12.50 for your journey."),
            Triple(arrayOf(12, "GBP", "5", "7.5"), "Partial payment", "£5.00 was paid; £7.50 remains to be paid."),
            Triple(arrayOf(10, "x", "x", "x", "3", "GBP"), "No fare", "A cancellation fee of £3.00 has been charged."),
            Triple(arrayOf(10), "No fare", "Your booking has been cancelled."),
            Triple(arrayOf(9, "", "", "", "", "4", "GBP", "CancelledByAgent"), "Booking cancelled", "A cancellation fee of £4.00 has been charged."),
            Triple(arrayOf(9, "", "", "", "", "", "", "", "true"), "No drivers available", "Sorry, no drivers were available, so your booking has been cancelled."),
            Triple(arrayOf(9), "Booking cancelled by the operator", "Your booking has been cancelled."),
            Triple(arrayOf(6, "AB12", "", "Prius", "Red"), "Vehicle arrived", "Your vehicle has arrived: Red, Prius, AB12"),
            Triple(arrayOf(6), "Vehicle arrived", "Your vehicle has arrived at the pickup."),
            Triple(arrayOf(8, "", "", "", "false"), "Journey completed", "Thank you for travelling with us."),
        )
        for ((values, title, text) in cases) {
            // Clearing before each push lets assertShown require exactly one notification.
            manager.cancelAll()
            push(values[0] as Int, *values.drop(1).map { it as String }.toTypedArray())
            // No case here has actions. Type 8 with "false" as its fourth parameter offers no
            // rating, while the bare type 8 at 506 does.
            assertTrue(assertShown(title, text).actions.isNullOrEmpty())
        }
        manager.cancelAll()
        push(8)
        val rate = assertShown("Journey completed", "Thank you for travelling with us. Please rate your journey.").actions.single()
        assertEquals("Rate journey", rate.title)
        val intent = shadowOf(rate.actionIntent).savedIntent
        assertEquals(FirebaseMsgController.EVENT_RATE_BOOKING, intent.action)
        assertEquals(42, intent.extras!!.get(FirebaseMsgController.EVENT_BOOKING_ID))

        // The action opens the rating dialog for the booking, on a cold start and as a new intent (Android pauses first) alike
        signIn()
        // The action's intent launches the screen, which is the cold start case.
        val main = buildMain(Intent(intent)).setup()
        // The first pass covers the cold start, and the second covers the intent arriving again
        // through newIntent.
        for (stars in listOf(5, 3)) {
            val rating = main.get().supportFragmentManager.findFragmentByTag(RateBookingFragment.TAG) as DialogFragment
            assertEquals(42, rating.requireArguments().getInt(PresentationController.BOOKING_ID))
            val dialog = rating.dialog as AlertDialog
            val bar = dialog.requireViewById<RatingBar>(R.id.rateBookingRating)
            assertTrue("five stars, not stretched", bar.width < (bar.parent as View).width)
            bar.rating = stars.toFloat()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            await { bookings.ratings[42] == stars }
            // Android pauses an activity before delivering a new intent, so the test does the
            // same.
            main.pause().newIntent(Intent(intent)).resume()
            idle()
        }
    }

    @Test
    fun harmlessMistakesShowNothing() {
        // The first message has a booking id that is not a number, the second an unknown type, the
        // third a type 7 with "2" and the fourth parameters that are not valid JSON.
        deliver("event_type" to "1", "booking_id" to "forty-two")
        deliver("event_type" to "99", "booking_id" to "42")
        push(7, "2")
        deliver("event_type" to "2", "booking_id" to "42", "parameters" to "[not json")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun pushWhileRunningPollsAtOnce() {
        signIn()
        booking(42, "Pending")
        event(42, 1, "Confirmed", 500)
        val activity = startMain()
        // A cursor of 500 shows the first poll has been handled.
        await { PreferencesController.lastEventUpdate == 500L }
        event(42, 4, "Dispatched", 1000)
        // No time is advanced after this, so the banner can only appear if the push polls at once.
        deliver("event_type" to "4", "booking_id" to "42")
        await { activity.requireViewById<View>(R.id.toastBanner).visibility == View.VISIBLE }
        assertEquals("Vehicle dispatched", activity.requireViewById<TextView>(R.id.toastTitle).text)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun newTokenIsRegisteredOnlyWhenSignedIn() {
        startMain()
        // Sent before signing in, so it is not registered.
        messagingService().onNewToken("token-1")
        signIn()
        messagingService().onNewToken("token-2")
        await { bookings.user(USER).pushToken == "token-2" }
        // Only the token sent after signing in reached the server.
        assertEquals(1, server.requests.count { it == "/api/RegisterDeviceForToken" })
    }
}
