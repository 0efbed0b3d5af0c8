package com.valnebex.unily

import android.content.DialogInterface
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Robolectric makes a new App for each test while statics live on: give it a graph of its own. */
fun freshGraph(): App {
    val app = RuntimeEnvironment.getApplication() as App
    AppDiContainer.setInstance(AppDiContainer(app))
    App.di = AppDiContainer.get(app)
    return app
}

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
    bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, input)
    ShadowLooper.idleMainLooper()
}

fun startWebScreen(app: App, configuration: ClientConfiguration, uri: Uri? = null) =
    Robolectric.buildActivity(WebScreenActivity::class.java, WebScreenActivity.createIntent(app, configuration, uri)).setup().get()

fun WebScreenActivity.webView() = findViewById<WebView>(R.id.webView)!!

fun pressLatestDialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    ShadowLooper.idleMainLooper()
}
