package com.valnebex.unily.push.firebase

import android.content.Context
import com.valnebex.unily.SettingsStore
import notifications.MessageHandler
import notifications.NotificationDisplay
import notifications.PushTokenHandler
import org.kodein.di.DI

class FirebasePushModule {
    fun createModule(
        context: Context,
        handler: MessageHandler,
        settings: () -> SettingsStore,
        display: NotificationDisplay,
        tokenHandler: PushTokenHandler
    ) = DI.Module("firebasePush") {}
}
