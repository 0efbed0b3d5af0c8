/*
 * Turns push tokens and messages into stored state and system notifications. A new token is saved
 * to the settings store. A MessageHandler receives each message together with the settings to
 * consult and the display to use. NotificationDisplay forwards to the presenter, which ensures a
 * "push" channel exists. It then builds the notification from the style's text, the small icon and
 * a launcher intent carrying the link, and posts it under a fresh id.
 */
package notifications

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valnebex.unily.R
import com.valnebex.unily.Router
import com.valnebex.unily.SettingsStore

interface MessageHandler {
    fun onMessage(title: String?, body: String?, link: String?, settings: NotificationSettings, display: NotificationDisplay)
}

class PushTokenHandler {
    fun onNewToken(token: String, settingsStore: SettingsStore) {
        settingsStore.pushToken = token
    }
}

/**
 * Takes a supplier rather than a store, so every check reads the current setting.
 */
class NotificationSettings(val source: () -> SettingsStore) {
    fun allowed() = source().notificationsEnabled
}

object NotificationStyle {
    fun apply(builder: NotificationCompat.Builder, title: String?, body: String?): NotificationCompat.Builder =
        builder.setContentTitle(title).setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body)).setAutoCancel(true)
}

object NotificationIcons {
    val small = R.drawable.ic_notification
}

/** Opens the app through its launcher, at the message's link when it has one. */
class NotificationIntents(val context: Context, val router: Router) {
    /**
     * With no link the data is set to null, leaving a plain launcher intent; the !! fails if the
     * package has no launcher activity.
     */
    fun open(link: String?): PendingIntent = PendingIntent.getActivity(
        context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName)!!.setData(link?.let(Uri::parse)),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}

class NotificationPresenter(
    val context: Context,
    val intents: NotificationIntents,
    val style: NotificationStyle,
    val icons: NotificationIcons
) {
    private val manager = NotificationManagerCompat.from(context)
    /**
     * Pre-incremented before each notify, so ids start at 1 and each notification from this
     * presenter gets its own id instead of replacing the last one.
     */
    private var shown = 0

    fun present(title: String?, body: String?, link: String?) {
        // Runs before every notification, so the channel exists even on the first message; an
        // existing channel id is not created twice.
        manager.createNotificationChannel(NotificationChannelCompat.Builder("push", NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.app_name)).build())
        val builder = NotificationCompat.Builder(context, "push").setSmallIcon(icons.small).setContentIntent(intents.open(link))
        @Suppress("MissingPermission")
        manager.notify(++shown, style.apply(builder, title, body).build())
    }
}

class NotificationDisplay(val presenter: NotificationPresenter) {
    fun show(title: String?, body: String?, link: String?) = presenter.present(title, body, link)
}
