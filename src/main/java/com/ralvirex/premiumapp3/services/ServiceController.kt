package com.ralvirex.premiumapp3.services

/**
 * What the app has reached: running (MainActivity started), preferences loaded, first booking-list
 * fetch attempted.
 */
object ServiceController {

    private var running = false
    internal var preferencesLoaded = false
    internal var bookingListAttempted = false
    private val pending = mutableListOf<() -> Unit>()

    fun isRunning() = running

    fun isPreferencesLoaded() = preferencesLoaded

    fun isBookingListAttempted() = bookingListAttempted

    fun setRunning(isRunning: Boolean) {
        running = isRunning
        // Each block is removed before it runs, so blocks added while draining still run. Draining
        // stops as soon as running turns false.
        while (running && pending.isNotEmpty()) pending.removeAt(0)()
    }

    /** Runs [block] now if the app is running, else when it next starts. */
    fun postWhenRunning(block: () -> Unit) {
        // Queued blocks run in the order they were added, on the next setRunning(true).
        if (running) block() else pending.add(block)
    }
}
