package com.ralvirex.premiumapp3.utils

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

/**
 * Runs blocks on the main looper, so that all controller state changes happen on one thread.
 */
object Timer {

    private val handler = Handler(Looper.getMainLooper())

    private class MainLooperTask(private val period: Long?, private val block: () -> Unit) : TimerTask() {
        // One Runnable instance, so removeCallbacks matches exactly what was posted.
        private val runnable = Runnable { run() }

        fun start(delay: Long) = apply { handler.postDelayed(runnable, delay) }

        // Only ever invoked by the handler. It is never scheduled on a java.util.Timer.
        override fun run() {
            // The next run is posted before the block, so the period counts from this run's start.
            // Cancelling inside the block removes it.
            period?.let { handler.postDelayed(runnable, it) }
            block()
        }

        override fun cancel(): Boolean {
            handler.removeCallbacks(runnable)
            // The task was never scheduled on a java.util.Timer, so this result says nothing about
            // removed runs.
            return super.cancel()
        }
    }

    /** Runs [block] after [delay] ms, then every [period] ms until cancelled. */
    fun schedule(delay: Long, period: Long, block: () -> Unit): TimerTask = MainLooperTask(period, block).start(delay)

    /** Runs [block] once after [delay] ms, or every [delay] ms when [repeat] is set. */
    fun schedule(delay: Long, repeat: Boolean, block: () -> Unit): TimerTask =
        MainLooperTask(if (repeat) delay else null, block).start(delay)
}
