/*
 * Robolectric tests that call the web screen's WebViewClient callbacks directly and then check
 * which alert dialog appears and what its buttons do. The client comes from the shadow WebView of
 * each screen. Every callback goes through drive, which idles the main looper so that posted
 * dialog work finishes before the test asserts. The helper shown turns the newest dialog into
 * "title: message", so that expected strings can be compared directly.
 */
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
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

class WebScreenDialogsTest : AppTest() {
    private val site = "https://one.example.com/"
    /**
     * JUnit builds a new instance for every test method, so each test starts with a fresh screen
     * for the same site.
     */
    private val activity = startWebScreen(ClientConfiguration(site))

    private fun WebScreenActivity.client() = shadowOf(webView()).webViewClient

    /**
     * Gives null when no dialog has been shown yet. An empty title shows as the leading ": " seen
     * in several expected strings.
     */
    private fun shown() = ShadowAlertDialog.getLatestAlertDialog()?.let { "${shadowOf(it).title}: ${shadowOf(it).message}" }

    /**
     * Without idling, a dialog that the callback posts to the main thread would not exist yet when
     * shown() runs.
     */
    private fun <T> WebScreenActivity.drive(call: WebViewClient.() -> T) = client().call().also { ShadowLooper.idleMainLooper() }

    /**
     * Builds a WebResourceError that carries only the given code, with "failed" as its
     * description, and reports it for the URL.
     */
    private fun WebScreenActivity.failWith(errorCode: Int, url: String = site) = drive {
        onReceivedError(webView(), request(url), object : WebResourceError() {
            override fun getErrorCode() = errorCode
            override fun getDescription() = "failed"
        })
    }

    private fun started() = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun httpErrorShowsTheMaintenanceMessageWithTheCodeOnlyWhenThereIsOne() {
        // Each pass starts its own screen. A null maintenance message must show no dialog, and
        // "Back soon" must show "Error 503: Back soon".
        for (message in listOf(null, "Back soon")) {
            val screen = startWebScreen(ClientConfiguration(site, serverMaintenanceMessage = message))
            screen.drive { onReceivedHttpError(screen.webView(), request(site), WebResourceResponse("text/html", "utf-8", 503, "No", emptyMap(), null)) }
            assertEquals(message?.let { "Error 503: $it" }, shown())
        }
        // Only the second screen raised a dialog, so its negative button must finish that screen's
        // activity.
        pressLatestDialogButton(BUTTON_NEGATIVE)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().ownerActivity!!.isFinishing)
    }

    @Test
    fun connectionErrorOffersRetryExceptForTheFavicon() {
        // A failed favicon load must raise no dialog at all, so shown() stays null.
        activity.failWith(WebViewClient.ERROR_CONNECT, site + "favicon.ico")
        assertNull(shown())
        activity.failWith(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(": There is no connection to the server.", shown())
        pressLatestDialogButton()
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
    }

    @Test
    fun pageErrorShowsOneDialogUntilItIsClosed() {
        activity.failWith(WebViewClient.ERROR_BAD_URL)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(": The page could not be loaded.", shown())
        activity.failWith(WebViewClient.ERROR_BAD_URL)
        // A second failure while the first dialog is still open must not create another dialog.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog())
        pressLatestDialogButton()
        activity.failWith(WebViewClient.ERROR_BAD_URL)
        // Once the first dialog is closed, the next failure builds a new one.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun sslErrorNamesTheUrlAndReasonAndOkRestarts() {
        @Suppress("DEPRECATION")
        val error = SslError(SslError.SSL_EXPIRED, SslCertificate("a", "b", "c", "d"), site)
        activity.drive { onReceivedSslError(activity.webView(), Shadow.newInstanceOf(SslErrorHandler::class.java), error) }
        assertEquals("Secure connection failed: The certificate of $site is expired.", shown())
        pressLatestDialogButton()
        assertEquals(PHOENIX, started())
    }

    @Test
    fun clientCertificateRequestIsCancelledWhenNoAliasIsPicked() {
        var cancelled = false
        activity.drive {
            onReceivedClientCertRequest(activity.webView(), object : ClientCertRequest() {
                override fun getKeyTypes() = null
                override fun getPrincipals() = null
                override fun getHost() = "one.example.com"
                override fun getPort() = 443
                override fun proceed(key: java.security.PrivateKey?, chain: Array<java.security.cert.X509Certificate>?) {}
                override fun ignore() {}
                override fun cancel() {
                    cancelled = true
                }
            })
        }
        // The extras of the next started activity carry a binder under "response". Calling
        // alias(null) through it acts as the user picking no certificate.
        IKeyChainAliasCallback.Stub.asInterface(shadowOf(activity).nextStartedActivity.extras!!.getBinder("response")).alias(null)
        assertTrue(cancelled)
    }

    @Test
    fun signInFailuresShowTheirDialogsWhoseButtonsRestartRetryAndExit() {
        activity.drive { shouldOverrideUrlLoading(activity.webView(), request("$site?error=server_error&error_description=Broken")) }
        assertEquals("Sign-in failed: Broken", shown())
        pressLatestDialogButton()
        assertEquals(PHOENIX, started())
        val refreshFailure = request("$site?error=login_required")
        activity.drive { shouldOverrideUrlLoading(activity.webView(), refreshFailure) }
        assertEquals("Sign-in failed: login_required", shown())
        // Loading a different page first shows that the button loads the site itself, not just
        // whatever page was last loaded.
        activity.webView().loadUrl("about:blank")
        pressLatestDialogButton()
        assertEquals(site, shadowOf(activity.webView()).lastLoadedUrl)
        // The same failure a third time checks that the negative button finishes the activity.
        activity.drive { shouldOverrideUrlLoading(activity.webView(), refreshFailure) }
        pressLatestDialogButton(BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }
}
