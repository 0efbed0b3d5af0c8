/*
 * Robolectric tests of the web screen activity. The screen resumes with a toolbar reload item, and
 * loads each configuration's URL with its user agent and with JavaScript and DOM storage on. It
 * opens a deep link only on the configured host and keeps the site's own links inside. Other hosts
 * and non-web schemes go out. The page can toggle URL filtering and the action bar, reload returns
 * to the start URL, and back walks history before a two-step exit confirmation.
 */
package com.valnebex.unily

import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class WebScreenActivityTest : AppTest() {
    private val one = ClientConfiguration("https://one.example.com/home", "AgentOne")
    private val two = ClientConfiguration("https://two.example.org/", "AgentTwo")

    /**
     * True means the screen handled the link itself instead of letting the web view load it.
     */
    private fun WebScreenActivity.intercepts(url: String) =
        shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), request(url))

    @Test
    fun opensResumedWithToolbarAndReload() {
        val activity = startWebScreen(one)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        assertEquals(R.id.action_reload, toolbar.menu.findItem(R.id.action_reload)?.itemId)
    }

    @Test
    fun loadsEachConfigurationsSiteAndADeepLinkOnIt() {
        for ((configuration, uri, expected) in listOf(
            Triple(one, null, one.url),
            Triple(two, null, two.url),
            Triple(one, Uri.parse("https://one.example.com/news/1"), "https://one.example.com/news/1"),
            Triple(one, Uri.parse("https://elsewhere.example.net/x"), one.url)
        )) {
            val webView = startWebScreen(configuration, uri).webView()
            assertEquals(expected, shadowOf(webView).lastLoadedUrl)
            assertEquals(configuration.userAgent, webView.settings.userAgentString)
            assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        }
    }

    @Test
    fun interceptKeepsTheSiteInsideWhileFilteringAndReloadReturnsWhereItWasTurnedOff() {
        val activity = startWebScreen(one)
        // Host matching ignores case, so the uppercase host stays in the web view.
        assertFalse(activity.intercepts("https://ONE.example.com/people"))
        assertTrue(activity.intercepts("https://other.example.net/page"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example.net/page", opened.action to opened.dataString)
        assertTrue(activity.intercepts("mailto:someone@example.com"))

        activity.webView().postMessage("androidDisableInternalURLFiltering", """{"didDisableCallback":"done()"}""")
        // The page's callback script runs by loading it wrapped in a javascript: function.
        assertEquals("javascript:(function() {done()})()", shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(activity.supportActionBar!!.isShowing)
        // With filtering off, other hosts load in place and the action bar shows.
        assertFalse(activity.intercepts("https://other.example.net/page"))

        activity.webView().loadUrl("https://one.example.com/other")
        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_reload))
        // Reload returns to the configuration's start URL, not to the page currently shown.
        assertEquals(one.url, shadowOf(activity.webView()).lastLoadedUrl)

        activity.webView().postMessage("androidEnableInternalURLFiltering", """{"didEnableCallback":"again()"}""")
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(activity.intercepts("https://other.example.net/page"))
    }

    @Test
    fun backGoesBackInHistoryThenAsksTwiceBeforeClosing() {
        val activity = startWebScreen(one)
        shadowOf(activity.webView()).pushEntryToHistory(one.url)
        shadowOf(activity.webView()).pushEntryToHistory("https://one.example.com/second")
        activity.onBackPressed()
        assertEquals(one.url, activity.webView().url)
        // While there is history to go back through, back only navigates and asks nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.onBackPressed()
        // The first confirmation leaves the screen open; only the second finishes it.
        pressLatestDialogButton()
        assertFalse(activity.isFinishing)
        pressLatestDialogButton()
        assertTrue(activity.isFinishing)
    }
}
