/*
 * Sets up the process once in onCreate: it stores the Application as the global context, starts
 * Bootstrap, loads preferences, creates the notification channel through the Koin-held
 * FirebaseMsgController, subscribes the bus controllers, then posts EVENT_INITIALISE.
 */
package com.ralvirex.premiumapp3

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.ralvirex.premiumapp3.events.EVENT_INITIALISE
import com.ralvirex.premiumapp3.receivers.FirebaseMsgController
import com.ralvirex.premiumapp3.services.BookingListController
import com.ralvirex.premiumapp3.services.EventController
import com.ralvirex.premiumapp3.services.PaymentController
import com.ralvirex.premiumapp3.services.PlaceBookingController
import com.ralvirex.premiumapp3.services.PreferencesController
import com.ralvirex.premiumapp3.utils.Bootstrap
import com.ralvirex.premiumapp3.utils.Bus
import org.koin.core.context.GlobalContext

class ApplicationInstance : Application() {

    companion object {
        /**
         * The stored context is the Application itself, which lives as long as the process, so
         * this static field holds no activity.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, because PreferencesController and the events' resource-id constructor read
        // ApplicationInstance.context.
        context = this
        Bootstrap.start()
        PreferencesController.load()
        GlobalContext.get().get<FirebaseMsgController>().createNotificationChannel()
        // The controllers that listen on the bus, registered before the first event
        listOf(EventController, PaymentController, BookingListController, PlaceBookingController).forEach(Bus::registerSubscriber)
        EVENT_INITIALISE()
    }
}
