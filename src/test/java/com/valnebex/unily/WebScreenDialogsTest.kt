package com.valnebex.unily

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.net.http.SslCertificate
import android.net.http.SslError
import android.security.IKeyChainAliasCallback
import android.webkit.ClientCertRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebScreenDialogsTest {
    private lateinit var app: App
    private val site = "https://one.example.com/"

    @Before
    fun setUp() {
        app = freshGraph()
    }

    private fun WebScreenActivity.client() = shadowOf(webView()).webViewClient

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()?.let(::shadowOf)

    private fun WebScreenActivity.failWith(errorCode: Int, url: String = site) {
        client().onReceivedError(webView(), request(url), object : WebResourceError() {
            override fun getErrorCode() = errorCode
            override fun getDescription() = "failed"
        })
        ShadowLooper.idleMainLooper()
    }

    private fun WebScreenActivity.startedComponent() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun httpErrorShowsTheMaintenanceMessageWithTheCodeOnlyWhenThereIsOne() {
        for (message in listOf(null, "Back soon")) {
            val activity = startWebScreen(app, ClientConfiguration(site, serverMaintenanceMessage = message))
            val response = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
            activity.client().onReceivedHttpError(activity.webView(), request(site), response)
            ShadowLooper.idleMainLooper()
            assertEquals(message?.let { "Error 503: $it" }, latest()?.let { "${it.title}: ${it.message}" })
            if (message != null) {
                pressLatestDialogButton(BUTTON_NEGATIVE)
                assertTrue(activity.isFinishing)
            }
        }
    }

    @Test
    fun connectionErrorOffersRetryExceptForTheFavicon() {
        val activity = startWebScreen(app, ClientConfiguration(site))
        activity.failWith(WebViewClient.ERROR_CONNECT, site + "favicon.ico")
        assertNull(latest())
        activity.failWith(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(app.getString(R.string.connection_error_message), latest()!!.message)
        pressLatestDialogButton()
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
    }

    @Test
    fun pageErrorShowsOneDialogUntilItIsClosed() {
        val activity = startWebScreen(app, ClientConfiguration(site))
        activity.failWith(WebViewClient.ERROR_BAD_URL)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.page_error_message), latest()!!.message)
        activity.failWith(WebViewClient.ERROR_BAD_URL)
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog())
        pressLatestDialogButton()
        activity.failWith(WebViewClient.ERROR_BAD_URL)
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun sslErrorNamesTheUrlAndReasonAndOkRestarts() {
        val activity = startWebScreen(app, ClientConfiguration(site))
        @Suppress("DEPRECATION")
        val error = SslError(SslError.SSL_EXPIRED, SslCertificate("a", "b", "c", "d"), site)
        activity.client().onReceivedSslError(activity.webView(), Shadow.newInstanceOf(SslErrorHandler::class.java), error)
        ShadowLooper.idleMainLooper()
        assertEquals("The certificate of $site is expired." to "Secure connection failed", latest()!!.message to latest()!!.title)
        pressLatestDialogButton()
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", activity.startedComponent())
    }

    @Test
    fun clientCertificateRequestIsCancelledWhenNoAliasIsPicked() {
        val activity = startWebScreen(app, ClientConfiguration(site))
        var cancelled = false
        activity.client().onReceivedClientCertRequest(activity.webView(), object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "one.example.com"
            override fun getPort() = 443
            override fun proceed(privateKey: java.security.PrivateKey?, chain: Array<java.security.cert.X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {
                cancelled = true
            }
        })
        val chooser = shadowOf(activity).nextStartedActivity
        IKeyChainAliasCallback.Stub.asInterface(chooser.extras!!.getBinder("response")).alias(null)
        assertTrue(cancelled)
    }

    @Test
    fun signInFailuresShowTheirDialogsWhoseButtonsRestartRetryAndExit() {
        val activity = startWebScreen(app, ClientConfiguration(site))
        activity.client().shouldOverrideUrlLoading(activity.webView(), request("$site?error=server_error&error_description=Broken"))
        ShadowLooper.idleMainLooper()
        assertEquals("Sign-in failed: Broken", "${latest()!!.title}: ${latest()!!.message}")
        pressLatestDialogButton()
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", activity.startedComponent())

        activity.client().shouldOverrideUrlLoading(activity.webView(), request("$site?error=login_required"))
        ShadowLooper.idleMainLooper()
        assertEquals("login_required", latest()!!.message)
        activity.webView().loadUrl("about:blank")
        pressLatestDialogButton()
        assertEquals(site, shadowOf(activity.webView()).lastLoadedUrl)
        activity.client().shouldOverrideUrlLoading(activity.webView(), request("$site?error=login_required"))
        ShadowLooper.idleMainLooper()
        pressLatestDialogButton(BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }
}
