package com.valnebex.unily

import android.content.Intent
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import logging.Logger
import org.kodein.di.DI

class WebScreenViewModelParams(
    val activity: AppCompatActivity,
    val webApp: WebApp,
    val di: DI,
    val uri: Uri?,
    val route: Router.Route?
)

/** The web screen's state: what it loads, where links go, and what back, errors and exit do. */
class WebScreenViewModel(private val params: WebScreenViewModelParams) {

    private var configuration: ClientConfiguration? = null
    private var internalUrlFiltering = true
    private var currentUrl: String? = null
    private var loadFailed = false
    private var errorShown = false

    private val loadUrl = EventLiveData<Uri>()
    private val finish = EventLiveData<Unit>()
    private val navigateHistory = EventLiveData<Int>()
    private val close = EventLiveData<Unit>()
    private val clearCache = EventLiveData<Unit>()
    private val restart = EventLiveData<Unit>()
    private val msalRetry = EventLiveData<String>()
    private val msalRefreshError = EventLiveData<String>()
    private val error = EventLiveData<Unit>()
    private val secondConfirmation = EventLiveData<Unit>()
    private val confirmation = EventLiveData<Unit>()
    private val sslError = EventLiveData<SslErrorData>()
    private val notificationPermission = EventLiveData<Unit>()
    private val rotationAllowed = MutableLiveData<Boolean>()

    fun loadUrlEvent() = loadUrl
    fun finishEvent() = finish
    fun navigateHistoryEvent() = navigateHistory
    fun closeEvent() = close
    fun clearCacheEvent() = clearCache
    fun restartEvent() = restart
    fun msalRetryEvent() = msalRetry
    fun msalRefreshErrorEvent() = msalRefreshError
    fun errorEvent() = error
    fun secondConfirmationEvent() = secondConfirmation
    fun confirmationEvent() = confirmation
    fun sslErrorEvent() = sslError
    fun notificationPermissionEvent() = notificationPermission
    fun rotationAllowed() = rotationAllowed

    /** Loads the launch uri when it is on the client's site, else the site itself. */
    fun setClientConfiguration(configuration: ClientConfiguration) {
        this.configuration = configuration
        rotationAllowed.value = configuration.rotationAllowed ?: true
        load(params.uri?.takeIf(::isOnSite) ?: Uri.parse(configuration.url))
    }

    private fun isOnSite(uri: Uri): Boolean {
        val site = configuration?.let { Uri.parse(it.url).host } ?: return false
        return site.equals(uri.host, ignoreCase = true)
    }

    private fun load(uri: Uri) {
        currentUrl = uri.toString()
        loadUrl.send(uri)
    }

    /** While filtering is on, a URL off the client's site opens outside the app and the WebView stays. */
    fun shouldIntercept(url: String): Boolean {
        val uri = Uri.parse(url)
        if (isSignInFailure(uri)) return true
        if (!internalUrlFiltering || configuration == null || isOnSite(uri)) return false
        params.activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        return true
    }

    /**
     * A navigation that carries an OAuth error is a failed sign-in: one that needs the user again
     * (login_required, interaction_required) is a failed token refresh, any other a failed sign-in.
     */
    private fun isSignInFailure(uri: Uri): Boolean {
        val error = uri.takeIf { it.isHierarchical }?.getQueryParameter("error") ?: return false
        val message = uri.getQueryParameter("error_description") ?: error
        loadFailed = true
        if (error == "login_required" || error == "interaction_required") msalRefreshError.send(message) else msalRetry.send(message)
        return true
    }

    fun setInternalUrlFilteringEnabled(enabled: Boolean) {
        internalUrlFiltering = enabled
    }

    fun onBackPressed(history: WebBackForwardList) =
        if (history.currentIndex > 0) navigateHistory.send(1) else confirmation.signal()

    fun onConfirmed() = secondConfirmation.signal()

    fun exit() = close.signal()

    fun onPageSuccess(url: String) {
        currentUrl = url
        if (notificationPermission.value == null) notificationPermission.signal()
    }

    fun onPageError(url: String) {
        loadFailed = true
        if (!errorShown) {
            errorShown = true
            error.signal()
        }
    }

    fun onErrorDialogClosed() {
        errorShown = false
    }

    fun onSslError(sslErrorData: SslErrorData) = sslError.send(sslErrorData)

    fun onConsoleMessage(consoleMessage: ConsoleMessage?) = consoleMessage?.let { Logger.debug("console: ${it.message()}") }

    fun onNewIntent(intent: Intent) = intent.data?.let(::load)

    fun refresh() = currentUrl?.let { load(Uri.parse(it)) }

    /** Loads the page again when its last load failed. */
    fun retryLoad() {
        if (loadFailed) {
            loadFailed = false
            refresh()
        }
    }

    /** The page reads from the WebView's cache first, so that saved pages show without a network. */
    fun presentOfflineReading() = with(params.webApp.webViewHolder.webView) {
        post {
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            refresh()
        }
    }

    fun onOfflineReadingListChanged() = refresh()

    /** The screen starts again in the application's new state. */
    fun onApplicationStateChanged() = restart.signal()

    fun release() {
        configuration = null
    }
}
