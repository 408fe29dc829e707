/*
 * Each callback calls controller() anew and forwards to it, with the service itself passed along
 * with each message. The provider is built once, from this service and two null arguments.
 */
package com.ralvirex.premiumapp3.receivers

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.koin.core.component.KoinComponent

/**
 * Receives push messages and tokens and hands them to the FirebaseMsgController.
 */
class FirebaseMsgService : FirebaseMessagingService(), KoinComponent {

    private val controller = FirebaseMsgControllerProvider(this, null, null)

    override fun onMessageReceived(message: RemoteMessage) {
        controller().onMessageReceived(message, this)
    }

    override fun onNewToken(token: String) {
        controller().onNewToken(token)
    }
}
