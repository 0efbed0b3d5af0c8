/*
 * Delivers a token and a message to the Firebase messaging service the way Firebase does, then
 * checks the resulting notification. It verifies the title and text, that tapping opens the launch
 * activity at the message's link, and that the token was stored. With notifications turned off,
 * nothing is shown.
 */
package com.valnebex.unily

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.valnebex.unily.push.firebase.PushService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * AppTest's init runs before this initializer, so the store comes from this test's fresh
     * graph.
     */
    private val settings = App.di.direct.instance<SettingsStore>()

    /** Delivers a token and a message to the messaging service as Firebase does, and returns the notifications. */
    private fun deliver(): List<android.app.Notification> {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onNewToken("token-1")
        service.onMessageReceived(RemoteMessage(mapOf("link" to "https://one.example.com/news"), RemoteMessage.Notification("Hello", "News")))
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test
    fun aMessageIsShownAndOpensTheAppAtItsLink() {
        // single fails unless exactly one notification was posted.
        val delivered = deliver().single()
        val opens = shadowOf(delivered.contentIntent).savedIntent
        assertEquals(listOf("Hello", "News", LaunchActivity::class.java.name, "https://one.example.com/news", "token-1"),
            listOf(shadowOf(delivered).contentTitle, shadowOf(delivered).contentText, opens.component?.className, opens.dataString, settings.pushToken))
    }

    @Test
    fun noNotificationWhenTheSettingIsOff() {
        settings.notificationsEnabled = false
        assertEquals(0, deliver().size)
    }
}
