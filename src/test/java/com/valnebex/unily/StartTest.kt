package com.valnebex.unily

import android.app.Activity
import android.widget.EditText
import com.sun.net.httpserver.HttpsServer
import configserver.ConfigServer
import okhttp3.Cache
import okhttp3.CertificatePinner
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.IOException

/** The start, against the configuration server's stand-in: `-Dclient.code=CODE` enters that code. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: HttpsServer
    private lateinit var app: App

    @Before
    fun setUp() {
        server = ConfigServer.start()
        System.setProperty("unily.apiHost", "localhost:${server.address.port}")
        app = freshGraph()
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
            prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (!launcher.isFinishing && ShadowAlertDialog.getLatestAlertDialog() === prompt && code?.isBlank() != true &&
            System.currentTimeMillis() < deadline
        ) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        val next = shadowOf(launcher).nextStartedActivity ?: ShadowAlertDialog.getLatestAlertDialog().let {
            return "${launcher.javaClass.simpleName} prompt: ${(shadowOf(it).view as EditText).error ?: shadowOf(it).message}"
        }
        val webScreen = Robolectric.buildActivity(WebScreenActivity::class.java, next).setup().get()
        return "${webScreen.javaClass.simpleName} ${shadowOf(webScreen.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl}"
    }

    @Test
    fun start() {
        val given = System.getProperty("client.code")
        val reached = startApp(given ?: "alpha")
        println("client code '${given ?: "alpha"}': $reached")
        if (given == null) assertEquals("WebScreenActivity https://alpha.example.com/", reached)
    }

    @Test
    fun aStoredCodeSkipsThePromptAndTheDefaultsFillTheGaps() {
        App.di.direct.instance<ClientCodeStore>().clientCode = "beta"
        assertEquals("WebScreenActivity https://beta.example.org/start", startApp(null))
        val stored = App.di.direct.instance<SettingsStore>().clientConfiguration
        assertEquals(ConfigDefaults.USER_AGENT to false, stored?.userAgent to stored?.rotationAllowed)
    }

    @Test(expected = IOException::class)
    fun withoutANetworkACallFailsAtOnce() {
        val client = AppDiContainer.configureClient(Cache(File("target/cache"), 1), { false }, CertificatePinner.DEFAULT, true)
        client.build().newCall(Request.Builder().url("https://localhost:${server.address.port}/api/").build()).execute()
    }
}
