/*
 * Turns Firebase Cloud Messaging data messages into booking notifications. When the app's service
 * is running it only triggers an event refresh; otherwise it parses the event type, the booking id
 * and a JSON array of string parameters from the data map. handleBackgroundNotification picks a
 * title, a message and an optional rating action for each AppEventType, reading parameters by the
 * index constants in the companion object, then hands them to showNotification. That method posts
 * on the EVENT_SERVICE_CHANNEL_ID channel, so on API 26+ createNotificationChannel has to run
 * before anything appears.
 */
package com.ralvirex.premiumapp3.receivers

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.ralvirex.premiumapp3.ApplicationInstance
import com.ralvirex.premiumapp3.R
import com.ralvirex.premiumapp3.feed.RegisterDeviceForToken
import com.ralvirex.premiumapp3.feeddata.AppEventType
import com.ralvirex.premiumapp3.services.AnalyticsController
import com.ralvirex.premiumapp3.services.CrashlyticsController
import com.ralvirex.premiumapp3.services.EventController
import com.ralvirex.premiumapp3.services.PreferencesController
import com.ralvirex.premiumapp3.services.ProfileController
import com.ralvirex.premiumapp3.services.ServiceController
import com.ralvirex.premiumapp3.services.SettingsController
import com.ralvirex.premiumapp3.ui.activities.MainActivity
import com.ralvirex.premiumapp3.utils.PaymentUtility
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import java.util.Locale

class FirebaseMsgController
{
    // Concrete list subclass so Gson can turn the JSON array into strings without a type token; a
    // payload that is not a JSON array throws, and onMessageReceived records and drops it.
    class Parameters : ArrayList<String>()

    companion object
    {
        const val EVENT_TYPE = "event_type"

        // Keys read from RemoteMessage.data; each value arrives as a string and is parsed below.
        const val EVENT_BOOKING_ID = "booking_id"
        const val EVENT_PARAMETERS = "parameters"

        const val EVENT_RATE_BOOKING = "event_rate_booking"

        // Positions in the parameters list, which depend on the event: index 3 is the colour for
        // VehicleArrived, the rating flag for Completed, the fee for NoFare and the total for
        // PartialPayment.
        const val PASSENGER_ON_BOARD_STAGE = 0
        // Compared as a string because every parameter is a string.
        const val POB_FIRST_STAGE = "1"

        const val VEHICLE_ARRIVED_REGISTRATION = 0
        const val VEHICLE_ARRIVED_MAKE = 1
        const val VEHICLE_ARRIVED_MODEL = 2
        const val VEHICLE_ARRIVED_COLOUR = 3

        const val CANCELLED_FEE = 4
        const val CANCELLED_CURRENCY = 5
        const val CANCELLED_BY_AGENT = "CancelledByAgent"

        const val CANCELLED_CANCELLATION_REASON = 6
        const val CANCELLED_IS_NO_DRIVER_AVAILABLE = 7

        const val COMPLETED_RATE = 3

        const val PARTIAL_PAYMENT_AMOUNT_TOTAL = 3
        const val PARTIAL_PAYMENT_CURRENCY = 0
        const val PARTIAL_PAYMENT_AMOUNT_TAKEN = 1
        const val PARTIAL_PAYMENT_AMOUNT_REMAINING = 2

        const val PAYMENT_REQUIRED_CURRENCY = 1
        const val PAYMENT_REQUIRED_AMOUNT = 0

        const val NO_FARE_FEE = 3
        const val NO_FARE_CURRENCY = 4

        // Shared by createNotificationChannel and the notification builder, so both must use the
        // same id.
        const val EVENT_SERVICE_CHANNEL_ID = "EVENT_SERVICE_CHANNEL_ID"
    }

    // Either refreshes events in the running app or builds a background notification; a message
    // missing a known event type or an integer booking id shows nothing.
    fun onMessageReceived(remoteMessage: RemoteMessage, context: Context)
    {
        try
        {
            // Missing keys are interpolated as "null" in the log.
            CrashlyticsController.log("Notifications: Message Received - ${remoteMessage.data[EVENT_TYPE]}, ${remoteMessage.data[EVENT_BOOKING_ID]}, ${remoteMessage.data[EVENT_PARAMETERS]}")

            val isAppRunning = ServiceController.isRunning()
            val eventName = remoteMessage.data[EVENT_TYPE]
            AnalyticsController.logNotificationEvent(eventName, isAppRunning)

            if (isAppRunning)
            {
                // App is running, fetch the most recent event details
                EventController.startEventsCycle(fromFirebase = true)
            }
            else
            {
                // App is not running, show notifications
                val eventTypeNumber = remoteMessage.data[EVENT_TYPE]?.toIntOrNull()

                // Attempt to cast the String to an AppEventType for pattern matching
                val event: AppEventType? = when(eventTypeNumber)
                {
                    // Absent or non-integer type, for example "abc", gives null and no
                    // notification.
                    null -> null
                    else ->
                    {
                        // First enum entry with a matching number; an unknown number also gives
                        // null.
                        AppEventType.values().firstOrNull {
                            it.eventTypeNumber == eventTypeNumber
                        }
                    }
                }

                val bookingId = remoteMessage.data[EVENT_BOOKING_ID]?.toIntOrNull()
                // With no parameters key the list is empty, so every getOrNull below returns null
                // and each event falls back to its default text.
                val parameters: List<String> = remoteMessage.data[EVENT_PARAMETERS]?.let {
                    Gson().fromJson<Parameters>(it, Parameters::class.java)
                } ?: emptyList()

                if (event != null && bookingId != null)
                {
                    // If the EventType is able to be cast and the BookingId isn't null then call the
                    // handleBackgroundNotification function to show the notification
                    handleBackgroundNotification(event, bookingId, parameters, context)
                }
            }
        }
        catch (ex: Exception)
        {
            // Parse or resource failures are recorded here and not rethrown, so a bad message is
            // dropped without a notification.
            CrashlyticsController.recordException(ex)
        }
    }

    // Registers the refreshed token only while the service runs and a user is logged in; otherwise
    // the token is not sent from here.
    fun onNewToken(token: String)
    {
        if (ServiceController.isRunning() && ProfileController.isLoggedIn())
        {
            RegisterDeviceForToken.perform(token)
        }
    }

    // FLAG_IMMUTABLE is added from API 23 onward; FLAG_UPDATE_CURRENT makes an existing matching
    // PendingIntent take the newest extras.
    private val flags: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT

    // Returns null when the rating is hidden, otherwise an action opening MainActivity with the
    // rate-booking action and the booking id.
    private fun getRatingAction(bookingId: Int, hideRating: Boolean, context: Context) =
        when
        {
            hideRating -> null
            else ->
            {
                // The Intent to use in the rating action
                val ratingIntent = Intent(context, MainActivity::class.java).apply {
                    // The distinct action keeps this PendingIntent separate from the plain content
                    // intent, even though both use request code 0.
                    action = EVENT_RATE_BOOKING
                    putExtra(EVENT_BOOKING_ID, bookingId)
                }

                // The pending intent for the rating action
                val ratingPendingIntent =
                    PendingIntent.getActivity(context, 0, ratingIntent, flags)

                // The rating action
                NotificationCompat.Action(0, context.getString(R.string.rate_journey), ratingPendingIntent)
            }
        }

    // Builds the text for each supported event and returns early, showing nothing, for unsupported
    // events or a PassengerOnBoard stage other than the first.
    private fun handleBackgroundNotification(event: AppEventType, bookingId: Int, parameters: List<String>, context: Context)
    {
        // PaymentRequired and PartialPayment can leave the message empty, so the notification then
        // shows only a title.
        var title = ""
        var message = ""

        var action: NotificationCompat.Action? = null

        when (event)
        {
            AppEventType.Confirmed ->
            {
                // Booking Confirmed
                title = context.getString(R.string.notification_booking_confirmed_title)
                message = context.getString(R.string.notification_booking_confirmed_info)
            }

            AppEventType.DriverOffered ->
            {
                // Allocated
                title = context.getString(R.string.notification_booking_driver_offered_title)
                message = context.getString(R.string.notification_booking_driver_offered_info)
            }

            AppEventType.DriverRejected ->
            {
                // Booking Re-Sent
                title = context.getString(R.string.notification_booking_driver_rejected_title)
                message = context.getString(R.string.notification_booking_driver_rejected_info)
            }

            AppEventType.Dispatched ->
            {
                // Vehicle Dispatched
                title = context.getString(R.string.notification_booking_dispatched_title_new)
                message = context.getString(R.string.notification_booking_dispatched_info_new)
            }

            // Values are ordered colour, make, model, registration, blank ones are dropped and the
            // rest joined with ", "; for example ["AB12CDE","Ford","Focus","Blue"] gives "Blue,
            // Ford, Focus, AB12CDE".
            AppEventType.VehicleArrived ->
            {
                // Vehicle Arrived at Pickup
                val arrivedParameters = listOf(
                    parameters.getOrNull(VEHICLE_ARRIVED_COLOUR),
                    parameters.getOrNull(VEHICLE_ARRIVED_MAKE),
                    parameters.getOrNull(VEHICLE_ARRIVED_MODEL),
                    parameters.getOrNull(VEHICLE_ARRIVED_REGISTRATION)
                ).filterNot { it.isNullOrBlank() }.joinToString()

                title = context.getString(R.string.notification_booking_vehicle_arrived_title)

                // Empty only when all four values are missing or blank.
                message = if (arrivedParameters.isNotEmpty())
                    context.getString(R.string.notification_booking_vehicle_arrived_info, arrivedParameters)
                else
                    context.getString(R.string.notification_booking_vehicle_arrived_no_info)
            }

            // A missing stage or any stage other than "1", such as "2", returns without a
            // notification.
            AppEventType.PassengerOnBoard ->
            {
                // Passenger on board, checking the first stage to ensure we do actually want to notify
                val passengerOnBoardFirstStage = parameters.getOrNull(PASSENGER_ON_BOARD_STAGE) ?: return

                // Only the first POB stage is notified
                if (passengerOnBoardFirstStage != POB_FIRST_STAGE)
                    return

                title = context.getString(R.string.notification_booking_passenger_on_board_title)
                message = context.getString(R.string.notification_booking_passenger_on_board_info)
            }

            // The rating is hidden only when index 3 equals "false" in any case, such as "FALSE";
            // a missing value keeps the rating text and action.
            AppEventType.Completed ->
            {
                // Booking completed
                val hideRating = parameters.getOrNull(COMPLETED_RATE)?.lowercase(Locale.ROOT) == "false"

                title = context.getString(R.string.notification_booking_completed_title)

                message = if (hideRating)
                    context.getString(R.string.notification_booking_completed_info_no_rate)
                else
                    context.getString(R.string.notification_booking_completed_info)

                // Attempt to get the rating action
                action = getRatingAction(bookingId, hideRating, context)
            }

            // No-drivers takes priority for both title and message; a positive fee only changes
            // the message. For example fee "2.50" with currency "GBP" gives the fee warning, while
            // "abc" parses to 0.0 and gives the plain cancelled text.
            AppEventType.Cancelled ->
            {
                // Booking cancelled
                val isNoDriversAvailable = parameters.getOrNull(CANCELLED_IS_NO_DRIVER_AVAILABLE)?.toBoolean() ?: false
                // Exact, case-sensitive match on the reason string.
                val isAgentCancellationReason = parameters.getOrNull(CANCELLED_CANCELLATION_REASON) == CANCELLED_BY_AGENT

                val currencyCode = parameters.getOrNull(CANCELLED_CURRENCY)
                val fee = parameters.getOrNull(CANCELLED_FEE)?.toDoubleOrNull() ?: 0.0

                title = when
                {
                    isNoDriversAvailable -> context.getString(R.string.notification_booking_cancelled_no_drivers_title)

                    isAgentCancellationReason ->
                        // The booking was cancelled by an agent, the title is different
                        context.getString(R.string.notification_booking_cancelled_title)
                    else -> context.getString(R.string.notification_booking_cancelled_remote_title)
                }

                message = when
                {
                    isNoDriversAvailable -> context.getString(R.string.notification_booking_cancelled_no_drivers_body)

                    fee > 0.0 -> context.getString(
                        R.string.cancel_fee_warning,
                        SettingsController.getCurrencyFormattedString(currencyCode, fee)
                    )
                    else -> context.getString(R.string.notification_booking_cancelled_info)
                }
            }

            // Same fee rule as Cancelled but with fee at index 3 and currency at 4, and the
            // cancelled text when there is no fee.
            AppEventType.NoFare ->
            {
                // No fare
                val currencyCode = parameters.getOrNull(NO_FARE_CURRENCY)
                val fee = parameters.getOrNull(NO_FARE_FEE)?.toDoubleOrNull() ?: 0.0

                title = context.getString(R.string.notification_booking_no_fare_title)

                message = if (fee > 0.0)
                    context.getString(
                        R.string.cancel_fee_warning,
                        SettingsController.getCurrencyFormattedString(currencyCode, fee)
                    )
                else
                    context.getString(R.string.notification_booking_cancelled_info)
            }

            AppEventType.PaymentRequired ->
            {
                val currencyCode = parameters.getOrNull(PAYMENT_REQUIRED_CURRENCY)
                val amount = parameters.getOrNull(PAYMENT_REQUIRED_AMOUNT)?.toDoubleOrNull() ?: 0.0

                title =
                    context.getString(R.string.notification_booking_payment_required_title)

                // Any non-zero amount, negative included, produces the message; a missing or
                // unparsable amount leaves it empty.
                message = if (amount != 0.0) context.getString(
                    R.string.notification_booking_payment_required_message,
                    SettingsController.getCurrencyFormattedString(currencyCode, amount)
                ) else ""
            }

            AppEventType.PartialPayment ->
            {
                val currencyCode = parameters.getOrNull(PARTIAL_PAYMENT_CURRENCY) ?: ""
                val takenAmount = parameters.getOrNull(PARTIAL_PAYMENT_AMOUNT_TAKEN)?.toDoubleOrNull() ?: 0.0
                val remainingAmount = parameters.getOrNull(PARTIAL_PAYMENT_AMOUNT_REMAINING)?.toDoubleOrNull() ?: 0.0

                // An empty currency or a zero or unparsable taken or remaining amount gives an
                // empty message, while the title is still set.
                message = if (currencyCode.isEmpty() || takenAmount == 0.0 || remainingAmount == 0.0)
                    ""
                else
                {
                    val paidFee = PaymentUtility.getFormattedPrice(currencyCode, takenAmount)
                    val remainingFee = PaymentUtility.getFormattedPrice(currencyCode, remainingAmount)
                    val messageFormat = context.getString(R.string.notification_partial_payment_info)

                    // The paid amount fills the first placeholder and the remaining amount the
                    // second.
                    String.format(messageFormat, paidFee, remainingFee)
                }

                title = context.getString(R.string.notification_partial_payment_title)
            }

            else -> return
        }

        // Pass the booking id as an extra to the MainActivity so that we can act on it
        val extras = Bundle().apply {
            // Same key as the rating intent's extra, so both routes carry the booking id under one
            // name.
            putSerializable(EVENT_BOOKING_ID, bookingId)
        }

        // The icon follows the stored centre-marker preference.
        showNotification(title, message, action, extras, PreferencesController.isCentreMarkerIconTaxi, context)
    }

    // Posts one notification that opens MainActivity with auxData and carries the optional action.
    private fun showNotification(title: String, message: String, action: NotificationCompat.Action?, auxData: Bundle, isTaxiIcon: Boolean, context: Context)
    {
        // Ensure that post notifications permission has been granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            // Without the permission nothing is posted and nothing is reported.
            return
        
        // The icon to use in the notification
        val icon = if (isTaxiIcon) R.drawable.ic_notification_taxi else R.drawable.ic_notification_car

        // Intent and pending intent to open the main activity when the notification is clicked
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtras(auxData)
        }

        // Request code 0 with no action matches the earlier PendingIntent, so FLAG_UPDATE_CURRENT
        // replaces its booking id with this one.
        val pendingMainIntent = PendingIntent.getActivity(context, 0, intent, flags)

        // Create a new notification using the channel
        val notification = NotificationCompat.Builder(context, EVENT_SERVICE_CHANNEL_ID).run {

            setSmallIcon(icon)
            setContentTitle(title)
            setContentText(message)
            setContentIntent(pendingMainIntent)
            addAction(action)

            // The notification is posted with the fixed id 1, so each new event replaces the
            // previous notification rather than stacking.
            build()
        }

        // Send the notification to the manager
        NotificationManagerCompat.from(context).notify(1, notification)
    }

    // Uses the application context, not a caller's; creating the channel again with the same id
    // only updates its name, so repeated calls are harmless.
    fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Register the channel with the system
        with (NotificationManagerCompat.from(ApplicationInstance.context)) {

            // Create the notification channel
            createNotificationChannel(
                NotificationChannel(
                    EVENT_SERVICE_CHANNEL_ID,
                    ApplicationInstance.context.getString(R.string.event_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }
}
