/*
 * Most types here are markers or holders with no behaviour. The parts that work tie the web screen
 * to the platform: cookies are enabled for a WebView, view models are created by reflection, and a
 * process restart is handed to ProcessPhoenix.
 */
package com.valnebex.unily

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.processphoenix.ProcessPhoenix
import config.ConfigLoader
import progress.ProgressHandler
import java.io.Serializable

enum class Brand { BRANDED }

/**
 * Built only through forBrand, since the constructor is private.
 */
class BrandConfig private constructor(val brand: Brand) {
    companion object {
        fun forBrand(brand: Brand) = BrandConfig(brand)
    }
}

object AppInfo

class TimeProvider

class UrlResolver

class PageRequest

class PageLoader(val request: PageRequest)

interface Scheduler

class DefaultScheduler : Scheduler

class WebBinding

class WebCookies(val preferences: SharedPreferences)

interface ActivityProvider

interface HostController

class NavigatorHost : HostController

interface Navigation

class Navigator(
    val activity: Activity,
    val navigatorHost: NavigatorHost,
    val router: Router,
    val progressHandler: ProgressHandler
) : Navigation

/** The app's routes beyond the web screen: none by default. */
interface Router {
    fun navigate() {}

    fun close() {}

    class Route : Serializable
}

fun interface ConnectivityChecker {
    fun isConnected(): Boolean
}

class AppViewModelFactory : ViewModelProvider.Factory {
    /**
     * Works only for view models that have a no-argument constructor; for any other,
     * getDeclaredConstructor throws NoSuchMethodException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getDeclaredConstructor().newInstance()
}

class ProcessPhoenixWrapper {
    /**
     * Ends the current process and starts intent in a new one, so no code after this call can
     * count on running.
     */
    fun restart(context: Context, intent: Intent) = ProcessPhoenix.triggerRebirth(context, intent)
}

/** The WebView accepts cookies, third parties' too. */
interface CookieAccessor {
    fun attach(webView: WebView)
}

class CookieStore(private val cookieManager: CookieManager) : CookieAccessor {
    override fun attach(webView: WebView) {
        // Cookie acceptance is a setting of the shared CookieManager, while third-party acceptance
        // is set for the given WebView, so both are set again on every attach.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }
}

class SslErrorData(val errorReason: String, val url: String)

class LinkHandler

class ConfigBridge(val activity: FragmentActivity, val configLoader: ConfigLoader)
