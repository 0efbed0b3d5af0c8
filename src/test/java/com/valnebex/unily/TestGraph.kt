/*
 * Shared base and helpers for the Robolectric tests. Each test gets a fresh dependency graph, and
 * web screens are started from a client configuration and an optional deep link. Other helpers
 * fake a main-frame GET request, call a page's postMessage bridge by reflection, find the web view
 * and press dialog buttons. Each action that posts work idles the main looper afterwards.
 */
package com.valnebex.unily

import android.content.DialogInterface
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Robolectric makes a new App for each test while statics live on: each test gets a graph of its own. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication() as App

    init {
        freshGraph()
    }

    fun freshGraph() {
        // Order matters: the container is installed before App.di is read from it.
        AppDiContainer.setInstance(AppDiContainer(app))
        App.di = AppDiContainer.get(app)
    }

    /**
     * setup drives the activity through create, start and resume, so the page load has already
     * begun when it returns.
     */
    fun webScreen(configuration: ClientConfiguration, uri: Uri? = null) =
        Robolectric.buildActivity(WebScreenActivity::class.java, WebScreenActivity.createIntent(app, configuration, uri)).setup()

    fun startWebScreen(configuration: ClientConfiguration, uri: Uri? = null) = webScreen(configuration, uri).get()
}

const val PHOENIX = "com.jakewharton.processphoenix.ProcessPhoenix"

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Sends the page's postMessage to the interface registered under name. */
fun WebView.postMessage(name: String, input: String) {
    val bridge = shadowOf(this).getJavascriptInterface(name)
    // The bridge's postMessage need not be public, so it is made accessible and invoked by name
    // with one String.
    bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, input)
    ShadowLooper.idleMainLooper()
}

fun WebScreenActivity.webView() = findViewById<WebView>(R.id.webView)!!

fun pressLatestDialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    ShadowLooper.idleMainLooper()
}
