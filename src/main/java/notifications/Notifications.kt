package notifications

import android.content.Context
import com.valnebex.unily.Router
import com.valnebex.unily.SettingsStore

interface MessageHandler

class PushTokenHandler

class NotificationSettings(val source: () -> SettingsStore)

object NotificationStyle

object NotificationIcons

class NotificationIntents(val context: Context, val router: Router)

class NotificationPresenter(
    val context: Context,
    val intents: NotificationIntents,
    val style: NotificationStyle,
    val icons: NotificationIcons
)

class NotificationDisplay(val presenter: NotificationPresenter)
