/*
 * Robolectric tests for the web screen's JavaScript bridges and its connectivity handling. Each
 * test posts messages to named JavaScript interfaces. It then reads what the shadowed WebView
 * evaluated or loaded, or which activity or dialog followed. The tests cover analytics tallies
 * reported on resume, offline reading, the application-state restart, and the offline alert shown
 * and removed across resumes.
 */
package com.valnebex.unily

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebSettings
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class BridgesTest : AppTest() {
    private val configuration = ClientConfiguration("https://one.example.com/")

    @Test
    fun analyticsResultsAndSpikesAreTalliedAndTheTallyGoesToThePageOnResume() {
        val controller = webScreen(configuration)
        val webView = controller.get().webView()
        webView.postMessage("androidAnalSpike", """{"state":"start"}""")
        webView.postMessage("androidAnalSpike", """{"state":"stop"}""")
        webView.postMessage("androidAnalyticsSuccessHandler", "sent")
        webView.postMessage("androidAnalyticsFailureHandler", "refused")
        webView.postMessage("androidAnalyticsFailureHandler", "refused again")
        // Pausing and resuming is what makes the screen report the tally; idling the looper runs
        // the posted script.
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // One success and two failures were posted above; the assertion stops before the spike
        // time because it depends on the clock.
        assertTrue(""" window.androidAnalyticsResumed({"successes":1,"failures":2,"lastSpikeMillis":""" in script)
    }

    @Test
    fun offlineReadingAndApplicationStateReachTheScreen() {
        val activity = startWebScreen(configuration)
        val webView = activity.webView()
        webView.loadUrl("about:blank")
        webView.postMessage("androidPresentOfflineReading", "{}")
        // Offline reading must switch to cache-first and reload the configured site, checked
        // together as one pair.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK to configuration.url, webView.settings.cacheMode to shadowOf(webView).lastLoadedUrl)
        webView.loadUrl("about:blank")
        webView.postMessage("offlineReadingListChangeMonitor", "{}")
        assertEquals(configuration.url, shadowOf(webView).lastLoadedUrl)
        webView.postMessage("androidUnilyApplicationState", "{}")
        // The application-state message restarts the process, seen here as a started
        // ProcessPhoenix activity.
        assertEquals(PHOENIX, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun resumingOfflineShowsTheAlertAndResumingOnlineRemovesItAndRefreshes() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        val network = manager.activeNetworkInfo
        // With no active network, the screen must show the offline alert under its tag once it is
        // resumed.
        connectivity.setActiveNetworkInfo(null)
        val controller = webScreen(configuration)
        ShadowLooper.idleMainLooper()
        val fragments = controller.get().supportFragmentManager
        assertNotNull(fragments.findFragmentByTag("SimpleAlertDialogFragment"))
        connectivity.setActiveNetworkInfo(network)
        controller.get().webView().loadUrl("about:blank")
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        assertNull(fragments.findFragmentByTag("SimpleAlertDialogFragment"))
        // Back online, the resume removes the alert and reloads the configured site over the blank
        // page.
        assertEquals(configuration.url, shadowOf(controller.get().webView()).lastLoadedUrl)
    }
}
