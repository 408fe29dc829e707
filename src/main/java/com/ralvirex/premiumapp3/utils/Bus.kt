package com.ralvirex.premiumapp3.utils

import android.os.Handler
import android.os.Looper
import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus. Subscribers use EventBus's default posting thread mode, so every event is
 * delivered on the main looper: at once when posted from it, else posted to it.
 */
object Bus {

    /**
     * Events without a subscriber are dropped with no log and no NoSubscriberEvent.
     */
    private val bus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build()
    private val handler = Handler(Looper.getMainLooper())

    fun registerSubscriber(subscriber: Any) {
        // EventBus throws on a second register of the same object, so repeat calls are ignored.
        if (!bus.isRegistered(subscriber)) bus.register(subscriber)
    }

    fun unregisterSubscriber(subscriber: Any) {
        bus.unregister(subscriber)
    }

    fun post(event: Any) {
        // Posts from other threads are queued on the main looper, in their posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) bus.post(event) else handler.post { bus.post(event) }
    }
}
