package com.valnebex.unily

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebScreenActivityTest {
    private lateinit var app: App
    private val one = ClientConfiguration("https://one.example.com/home", "AgentOne")

    @Before
    fun setUp() {
        app = freshGraph()
    }

    private fun start(configuration: ClientConfiguration, uri: android.net.Uri? = null) =
        Robolectric.buildActivity(WebScreenActivity::class.java, WebScreenActivity.createIntent(app, configuration, uri)).setup().get()

    @Test
    fun opensResumedWithToolbarAndReload() {
        val activity = start(one)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertNotNull(activity.findViewById(R.id.webView))
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(R.id.action_reload, toolbar!!.menu.findItem(R.id.action_reload)?.itemId)
    }
}
