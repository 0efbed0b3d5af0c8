/*
 * Routes push callbacks into the app graph. The service looks up a PushReceiver on first use and
 * passes it new tokens and messages. The module builds that receiver from the handler, display and
 * token handler it is given.
 */
package com.valnebex.unily.push.firebase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.valnebex.unily.App
import com.valnebex.unily.SettingsStore
import notifications.MessageHandler
import notifications.NotificationDisplay
import notifications.NotificationSettings
import notifications.PushTokenHandler
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance

class PushReceiver(val onToken: (String) -> Unit, val onMessage: (RemoteMessage) -> Unit)

class PushService : FirebaseMessagingService() {
    /**
     * Lazy, so the graph is read only when the first callback arrives, after App.onCreate has set
     * it.
     */
    private val receiver by lazy { App.di.direct.instance<PushReceiver>() }

    override fun onNewToken(token: String) = receiver.onToken(token)

    override fun onMessageReceived(message: RemoteMessage) = receiver.onMessage(message)
}

class FirebasePushModule {
    fun createModule(
        context: Context,
        handler: MessageHandler,
        settings: () -> SettingsStore,
        display: NotificationDisplay,
        tokenHandler: PushTokenHandler
    ) = DI.Module("firebasePush") {
        // settings is a function that is called only when a token or message arrives, so no
        // SettingsStore is needed when the module is built.
        bind<PushReceiver>() with instance(PushReceiver({ tokenHandler.onNewToken(it, settings()) }) { message ->
            val notification = message.notification
            // Only the notification's title and body and the data entry "link" are passed on; a
            // data-only message gives a null title and body.
            handler.onMessage(notification?.title, notification?.body, message.data["link"], NotificationSettings(settings), display)
        })
    }
}
