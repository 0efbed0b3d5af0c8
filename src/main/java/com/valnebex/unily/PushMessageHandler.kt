package com.valnebex.unily

import notifications.MessageHandler
import notifications.NotificationDisplay
import notifications.NotificationSettings

/** Shows a push message as a notification when the user's setting allows it. */
class PushMessageHandler : MessageHandler {
    override fun onMessage(title: String?, body: String?, link: String?, settings: NotificationSettings, display: NotificationDisplay) {
        if (settings.allowed()) display.show(title, body, link)
    }
}
