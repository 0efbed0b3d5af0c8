// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), whose dependencies no
// registry here serves: the service that Firebase starts for the app's pushes and the message that it
// hands on, with the members that the app uses.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?) = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
