/*
 * End-to-end start tests against a local configuration server. The graph is rebuilt with the
 * server's port as the API host. startApp launches the launcher activity as Android does, types a
 * code into its prompt, and polls until the launcher finishes, the prompt is replaced or ten
 * seconds pass. It then opens the web screen with the launcher's started intent and reports the
 * URL loaded, or else the prompt's error.
 */
package com.valnebex.unily

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import configserver.ConfigServer
import okhttp3.Cache
import okhttp3.CertificatePinner
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.IOException

/** The start, against the configuration server's stand-in: `-Dclient.code=CODE` enters that code. */
class StartTest : AppTest() {
    private val server = ConfigServer.start()

    init {
        System.setProperty("unily.apiHost", "localhost:${server.address.port}")
        // AppTest's init built a graph before this property was set, so it is rebuilt to use the
        // local host.
        freshGraph()
    }

    @After
    fun tearDown() = server.stop(0)

    /** Starts the app as Android does, enters code at the prompt, and says where it ends and what it loaded. */
    private fun startApp(code: String?): String {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        if (code != null) {
            (shadowOf(prompt).view as EditText).setText(code)
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val deadline = System.currentTimeMillis() + 10_000
        // A blank code skips the wait entirely; otherwise the loop idles the looper every 20 ms
        // until a condition ends it.
        while (code?.isBlank() != true && !launcher.isFinishing && ShadowAlertDialog.getLatestAlertDialog() === prompt &&
            System.currentTimeMillis() < deadline
        ) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // No started activity means the launcher stayed on a prompt, so its field error, or else
        // its message, is returned.
        val next = shadowOf(launcher).nextStartedActivity ?: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).let {
            return "${launcher.javaClass.simpleName} prompt: ${(it.view as EditText).error ?: it.message}"
        }
        val webScreen = Robolectric.buildActivity(WebScreenActivity::class.java, next).setup().get()
        return "${webScreen.javaClass.simpleName} ${shadowOf(webScreen.webView()).lastLoadedUrl}"
    }

    @Test
    fun start() {
        val code = System.getProperty("client.code")
        val reached = startApp(code ?: "alpha")
        println("client code '${code ?: "alpha"}': $reached")
        // Only the default code has a known outcome; a code passed by property is just printed.
        if (code == null) assertEquals("WebScreenActivity https://alpha.example.com/", reached)
    }

    @Test
    fun aStoredCodeSkipsThePromptAndTheDefaultsFillTheGaps() {
        App.di.direct.instance<ClientCodeStore>().clientCode = "beta"
        assertEquals("WebScreenActivity https://beta.example.org/start", startApp(null))
        val stored = App.di.direct.instance<SettingsStore>().clientConfiguration!!
        assertEquals(ConfigDefaults.USER_AGENT to false, stored.userAgent to stored.rotationAllowed)
    }

    @Test(expected = IOException::class)
    fun withoutANetworkACallFailsAtOnce() {
        // The connectivity check passed here answers false, and the call is expected to fail with
        // IOException.
        val client = AppDiContainer.configureClient(Cache(File("target/cache"), 1), { false }, CertificatePinner.DEFAULT, true)
        client.build().newCall(Request.Builder().url("https://localhost:${server.address.port}/api/").build()).execute()
    }
}
