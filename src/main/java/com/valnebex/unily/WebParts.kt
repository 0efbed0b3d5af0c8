/*
 * Wires up the web screen. WebViewHolder runs scripts on the WebView's thread, and WebApp calls
 * page functions with a JSON argument and serves as the analytics tracker's path to the page.
 * Small helpers set the status bar colour, the orientation and software rendering, and read
 * managed restrictions and client certificates. The module binds most of these as singletons. It
 * binds the dialog and config view models per WebScreenActivity, held in that activity's
 * ViewModelStore, so the screen and its dialogs share the same instances.
 */
package com.valnebex.unily

import analytics.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.content.RestrictionsManager
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.security.KeyChain
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.squareup.moshi.Moshi
import msal.MsalRefreshErrorDialogFragmentFactory
import msal.MsalRefreshErrorDialogFragmentViewModel
import msal.MsalRetryDialogFragmentFactory
import msal.MsalRetryDialogFragmentViewModel
import offline.OfflineReadingConnectionAction
import org.kodein.di.DI
import org.kodein.di.DirectDIAware
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance
import org.kodein.di.bindSingleton
import webscreen.ClientConfigViewModel
import webscreen.WebScreenConnectionErrorDialogFragmentFactory
import webscreen.WebScreenConnectionErrorDialogViewModel
import webscreen.WebScreenErrorDialogFragmentFactory
import webscreen.WebScreenErrorDialogViewModel
import webscreen.WebViewFadeInViewModel
import webscreen.WebViewFader

class WebViewHolder(val webView: WebView) {
    /**
     * Posting runs the evaluation on the WebView's thread, so run can be called from any thread;
     * the script's result is discarded.
     */
    fun run(script: String) = webView.post { webView.evaluateJavascript(script, null) }
}

class WebApp(
    val cookieAccessor: CookieAccessor,
    val webViewHolder: WebViewHolder,
    private val moshi: Moshi,
    val analyticsTracker: AnalyticsTracker
) {
    init {
        // The tracker keeps the last WebApp built. With a fresh tally, onResume runs "typeof
        // window.androidAnalyticsResumed === 'function' &&
        // window.androidAnalyticsResumed({"successes":0,"failures":0,"lastSpikeMillis":0})".
        analyticsTracker.webApp = this
    }

    /** Calls the page's function, where the page has it, with value as JSON. */
    fun call(function: String, value: Any?) =
        webViewHolder.run("typeof $function === 'function' && $function(${moshi.adapter(Any::class.java).toJson(value)})")
}

class StatusBarColourChanger(private val activity: Activity) {
    /** A coloured status bar takes the page's background colour, else the bar is black. */
    fun update(webView: WebView, coloured: Boolean?) {
        // Only true colours the bar; false and a missing setting (null) both give black.
        activity.window.statusBarColor = if (coloured == true) webView.solidColor else Color.BLACK
    }
}

class ScreenOrientation(private val activity: Activity) {
    fun setRotationAllowed(allowed: Boolean) {
        // UNSPECIFIED lets the system choose the orientation, and LOCKED keeps the current one.
        activity.requestedOrientation =
            if (allowed) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }
}

/** The US Galaxy S9 and S9+ crash in the WebView's OpenGL rendering: they render in software. */
class SoftwareRenderingWorkAroundForOpenGLCrashOnUSVersionOfS9AndS9Plus {
    fun applyTo(webView: WebView, product: String) {
        // Only these two product strings switch to software rendering; every other device keeps
        // its layer type.
        if (product in setOf("starqltesq", "star2qltesq")) webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}

class MdmReader(private val context: Context) {
    var restrictions = Bundle()
        private set

    fun refresh() {
        // Restrictions are read only here, so until the first refresh they are an empty Bundle.
        restrictions = (context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).applicationRestrictions
    }
}

class KeyChainAliasChooser {
    /**
     * The system chooser is asked with the request's key types, principals, host and port. A null
     * alias means no certificate was chosen, and the request is cancelled.
     */
    fun choose(activity: Activity, request: ClientCertRequest) = KeyChain.choosePrivateKeyAlias(activity, { alias ->
        if (alias == null) {
            request.cancel()
        } else {
            // KeyChain.getPrivateKey may block and must not run on the main thread, so the key and
            // chain are read on a new thread.
            Thread {
                request.proceed(KeyChain.getPrivateKey(activity, alias), KeyChain.getCertificateChain(activity, alias))
            }.start()
        }
    }, request.keyTypes, request.principals, request.host, request.port, null)
}

/**
 * Looks the view model up in owner's store through the bound factory, so the same owner gets the
 * same instance on every call.
 */
fun <T : ViewModel> DirectDIAware.viewModel(owner: ViewModelStoreOwner, type: Class<T>) =
    ViewModelProvider(owner, instance<ViewModelProvider.Factory>())[type]

/** Binds T to the view model of that type that the web screen shares with its dialogs. */
inline fun <reified T : ViewModel> DI.Builder.bindShared() =
    bind<T>() with factory { activity: WebScreenActivity -> viewModel(activity, T::class.java) }

fun activityDi(appDi: DI, activity: AppCompatActivity) = DI {
    // The activity graph extends the app graph, so every app binding resolves here too, along with
    // the two helpers tied to this activity.
    extend(appDi)
    bind<StatusBarColourChanger>() with instance(StatusBarColourChanger(activity))
    bind<ScreenOrientation>() with instance(ScreenOrientation(activity))
}

fun webModule() = DI.Module("web") {
    bindSingleton { App.AppVisibility() }
    // CookieAccessor resolves to whatever the graph binds for CookieStore.
    bindSingleton<CookieAccessor> { instance<CookieStore>() }
    bindSingleton { MdmReader(instance()) }
    bindSingleton { SoftwareRenderingWorkAroundForOpenGLCrashOnUSVersionOfS9AndS9Plus() }
    bindSingleton { KeyChainAliasChooser() }
    bindSingleton { WebViewFader() }
    bindSingleton { ProcessPhoenixWrapper() }
    bindSingleton { OfflineReadingConnectionAction(instance()) }
    bindSingleton { WebScreenErrorDialogFragmentFactory() }
    bindSingleton { WebScreenConnectionErrorDialogFragmentFactory() }
    bindSingleton { ServerMaintenanceDialogFactory() }
    bindSingleton { MsalRetryDialogFragmentFactory() }
    bindSingleton { MsalRefreshErrorDialogFragmentFactory() }
    // Unlike the shared bindings, each lookup builds a new fade-in view model that the activity
    // doesn't store.
    bind<WebViewFadeInViewModel>() with factory { _: WebScreenActivity -> WebViewFadeInViewModel() }
    bindShared<ClientConfigViewModel>()
    bindShared<WebScreenErrorDialogViewModel>()
    bindShared<WebScreenConnectionErrorDialogViewModel>()
    bindShared<MsalRetryDialogFragmentViewModel>()
    bindShared<MsalRefreshErrorDialogFragmentViewModel>()
    bind<ServerMaintenanceDialogViewModel>() with factory { activity: WebScreenActivity ->
        viewModel(activity, ServerMaintenanceDialogViewModel::class.java).apply {
            configuration = WebScreenActivity.clientConfiguration(activity.intent)
        }
    }
}
