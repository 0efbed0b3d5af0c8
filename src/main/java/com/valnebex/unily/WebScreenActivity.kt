/*
 * Hosts the app's web content in a single WebView and connects it to view models resolved from an
 * activity-scoped DI container. Control flows in a loop: WebScreenViewModel emits events that this
 * activity observes to load URLs, move through history, show dialogs, restart or finish. The
 * WebView's client, chrome client and JavaScript bridge objects report page results, console
 * output, file choosers and page messages back to those view models. initialise must run in
 * onCreate before any lateinit field is used, and configureWebView runs once, on the first load
 * request. Lifecycle callbacks keep the shared visibility state, the restrictions receiver and
 * analytics in step with the foreground state.
 */
package com.valnebex.unily

import analytics.AnalyticsSpikeTimer
import analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import com.microsoft.appcenter.crashes.Crashes
import com.squareup.moshi.Moshi
import databinding.WebBinding
import javax.net.ssl.SSLException
import logging.Logger
import msal.MsalRefreshErrorDialogFragmentFactory
import msal.MsalRefreshErrorDialogFragmentViewModel
import msal.MsalRetryDialogFragmentFactory
import msal.MsalRetryDialogFragmentViewModel
import offline.OfflineReadingConnectionAction
import org.jetbrains.anko.alert
import org.json.JSONObject
import org.kodein.di.DI
import org.kodein.di.instance
import permissions.NotificationPermissionRequester
import permissions.PermissionHelper
import setup.ActivitySetup
import upload.CameraCaptureHandler
import upload.FileChooserCallback
import upload.FileChooserHandler
import webscreen.ClientConfigViewModel
import webscreen.ImageUploadViewModel
import webscreen.WebScreenConnectionErrorDialogFragmentFactory
import webscreen.WebScreenConnectionErrorDialogViewModel
import webscreen.WebScreenErrorDialogFragmentFactory
import webscreen.WebScreenErrorDialogViewModel
import webscreen.WebViewFadeInViewModel
import webscreen.WebViewFader

/**
 * Fields declared with `by di.instance()` are lazy Kodein delegates, so each is resolved on first
 * read; those given `arg = this` receive the activity as their factory argument.
 */
class WebScreenActivity : AppCompatActivity() {

    companion object {
        /**
         * Reads the extra stored under the same "clientConfig" key that createIntent writes, and
         * returns null when the intent carries none.
         */
        fun clientConfiguration(intent: Intent): ClientConfiguration? {
            return intent.getParcelableExtra("clientConfig")
        }

        /**
         * The uri becomes the intent's data, which initialise passes to the WebScreenViewModel; a
         * null uri leaves the data unset.
         */
        fun createIntent(context: Context, clientConfig: ClientConfiguration, uri: Uri?): Intent {
            val intent = Intent(context, WebScreenActivity::class.java)
            intent.data = uri
            intent.putExtra("clientConfig", clientConfig)
            return intent
        }
    }

    /**
     * Shared by the camera request (code 1) and the download request (code 3);
     * onRequestPermissionsResult passes results back here by request code.
     */
    private val permissionHelper = PermissionHelper(this)
    private var alertDialog: AlertDialog? = null

    private val appDi: DI = App.di
    private val di: DI = activityDi(appDi, this)

    /**
     * Hub of the upload flow: the chooser hands it a callback, it emits a launch intent to
     * handleIntentResult, and the picker or camera result returns through onUploadsChosen or
     * onUploadCancelled.
     */
    val imageUploadViewModel: ImageUploadViewModel by di.instance(arg = this)

    // Camera permission.
    private val cameraCapture = CameraCaptureHandler(permissionHelper.Request(1, "android.permission.CAMERA")) {
        // Runs with the camera request's outcome, passing the handler's value on to captureImage.
        imageUploadViewModel.captureImage(it)
    }

    /**
     * Lets the view model keep the WebView's chooser callback so it can deliver the chosen URIs
     * later.
     */
    private val imageUploadCallback : (FileChooserCallback) -> Unit = {cb -> imageUploadViewModel.chooseFiles(cb)}

    // build image upload handler here
    val imageChooserHandler = FileChooserHandler(this, cameraCapture, imageUploadCallback) { }

    /**
     * Written only by the disable-filtering bridge; the reload menu item reloads it, and while it
     * is null that item does nothing.
     */
    private var currentUrl: String? = null

    val router: Router by di.instance()
    val statusBarColourChanger: StatusBarColourChanger by di.instance()
    val appState: App.AppVisibility by di.instance()
    val cookieAccessor: CookieAccessor by di.instance()
    val mdmReader: MdmReader by di.instance()
    val softwareRenderingWorkAroundForOpenGLCrashOnUSVersionOfS9AndS9Plus: SoftwareRenderingWorkAroundForOpenGLCrashOnUSVersionOfS9AndS9Plus by di.instance()
    val screenOrientation: ScreenOrientation by di.instance()
    val keyChainAliasChooser: KeyChainAliasChooser by di.instance()

    val webViewFadeInViewModel: WebViewFadeInViewModel by di.instance(arg = this)
    val webViewFader: WebViewFader by di.instance()
    val webScreenErrorDialogViewModel: WebScreenErrorDialogViewModel by di.instance(arg = this)
    val serverMaintenanceDialogViewModel: ServerMaintenanceDialogViewModel by di.instance(arg = this)
    val clientConfigViewModel: ClientConfigViewModel by di.instance(arg = this)
    val webScreenConnectionErrorDialogFragmentFactory: WebScreenConnectionErrorDialogFragmentFactory by di.instance()
    val webScreenConnectionErrorDialogViewModel: WebScreenConnectionErrorDialogViewModel by di.instance(arg = this)
    val moshi: Moshi by di.instance()
    val offlineReadingConnectionAction: OfflineReadingConnectionAction by di.instance()
    val analyticsTracker: AnalyticsTracker by di.instance()
    val processPhoenixWrapper: ProcessPhoenixWrapper by di.instance()
    val notificationManager: NotificationManagerCompat by di.instance()

    /**
     * Reading notificationManager here resolves it from DI during construction, before onCreate
     * runs.
     */
    val notificationPermission = NotificationPermissionRequester(notificationManager, this)

    /**
     * Makes configureWebView a one-time setup per activity instance; it is set before the setup
     * steps so any later load request skips straight to loadUrl.
     */
    private var pageLoadStarted = false

    /**
     * Registered in onResume and unregistered in onPause, so restriction changes are only received
     * while the activity is in the foreground.
     */
    private var restrictionsFilter: IntentFilter = IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED")
    /**
     * Holds the camera output URI from handleIntentResult, or null when the gallery picker was
     * launched; onPictureTaken reads it.
     */
    private var pendingUploadUri: Uri? = null

    // Receives updates to app restrictions!
    private var restrictionsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Any restrictions broadcast makes the MDM reader load the managed settings again.
        override fun onReceive(context: Context, intent: Intent) {
            Logger.debug("-")
            mdmReader.refresh()
        }
    }

    /**
     * Set in initialise, as are the three lateinit fields below; reading one before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var webApp: WebApp

    lateinit var webScreenViewModel: WebScreenViewModel

    lateinit var webViewClientSelector: WebViewClientSelector

    lateinit var webBinding: WebBinding

    /**
     * Created as a field because activity result launchers have to be registered before the
     * activity reaches STARTED; TakePicture writes to the URI it is launched with and returns
     * whether it saved.
     */
    private val imagePickerLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        onPictureTaken(saved)
    }

    /**
     * Allows at most 20 items; a cancelled pick delivers an empty list, which is still forwarded
     * to onUploadsChosen.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) { uris ->
        handleFilesChosen(uris)
    }

    /**
     * With no pending URI the result is dropped; otherwise success sends that single URI and
     * failure reports a cancellation.
     */
    private fun onPictureTaken(result: Boolean) {
        val uri = pendingUploadUri
        if (uri != null) {
            if (result) {
                imageUploadViewModel.onUploadsChosen(listOf(uri))
            } else {
                imageUploadViewModel.onUploadCancelled()
            }
        }
    }

    private fun handleFilesChosen(uris: List<@JvmSuppressWildcards Uri>) {
        imageUploadViewModel.onUploadsChosen(uris)
    }

    /**
     * Not cancelable, so the only way out is OK, which tells the view model to continue; the
     * second confirmation dialog below works the same way but exits.
     */
    private fun showConfirmationDialog() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.confirmation_message).setPositiveButton(R.string.dialog_ok) { _, _ ->
                webScreenViewModel.onConfirmed()
            }.create().show()
    }

    private fun showSecondConfirmationDialog() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.second_confirmation_message).setPositiveButton(R.string.dialog_ok) { _, _ ->
                webScreenViewModel.exit()
            }.create().show()
    }

    /**
     * Used by the connection error dialog's retry event.
     */
    private fun reloadPageFromViewModel() {
        webBinding.webView.reload()
    }

    private fun restartActivity() {
        // Restarts with the current intent, which onNewIntent keeps up to date, so the new process
        // reopens the latest configuration and URL.
        processPhoenixWrapper.restart(this, intent)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configureWebView() {

        if (pageLoadStarted) {
            return
        }

        pageLoadStarted = true

        Logger.debug("SDK_INT ${Build.VERSION.SDK_INT}")
        // Cookies are attached and the rendering workaround is applied, keyed on the device
        // product name, before any client or page is set up.
        cookieAccessor.attach(webBinding.webView)
        softwareRenderingWorkAroundForOpenGLCrashOnUSVersionOfS9AndS9Plus.applyTo(webBinding.webView, Build.PRODUCT)
        // The selector is created in initialise, so this setup depends on initialise having run;
        // each callback below forwards page outcomes to the view model.
        webBinding.webView.webViewClient = webViewClientSelector.select(object : WebViewClientListener() {
            override fun onHttpError(url: String, statusCode: Int) =
                setWebScreenStatusError(statusCode)

            override fun onSuccess(url: String) {
                Logger.debug("onSuccess(url=$url)")
                webScreenViewModel.onPageSuccess(url)
            }

            override fun onError(url: String) {
                Logger.debug("onError(url=$url)")
                webScreenViewModel.onPageError(url)
            }

            override fun intercept(url: String): Boolean {
                Logger.debug("shouldIntercept(url=$url)")
                // Returns the view model's decision unchanged; no URL filtering happens in the
                // activity itself.
                return webScreenViewModel.shouldIntercept(url)
            }

            override fun onConnectionError(url: String, errorCode: Int) {
                // Skips the dialog once the activity is closing, so no fragment is shown on a
                // finishing activity.
                if (isFinishing) {
                    return
                }

                // The favicon request failing is not worth an error dialog.
                if (url.endsWith("favicon.ico")) {
                    return
                }

                webScreenConnectionErrorDialogFragmentFactory.create().show(supportFragmentManager)
            }

            override fun onClientCertRequest(request: ClientCertRequest) {
                // The activity is passed so the chooser can prompt for a key chain alias and
                // answer the certificate request.
                keyChainAliasChooser.choose(this@WebScreenActivity, request)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Turns the primary error code into readable text; for example SSL_EXPIRED gives
                // "expired", and any code not listed gives "Unknown SSL issue".
                val errorReason = when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> "not yet valid"
                    SslError.SSL_EXPIRED -> "expired"
                    SslError.SSL_IDMISMATCH -> "id mismatch"
                    SslError.SSL_UNTRUSTED -> "untrusted"
                    SslError.SSL_DATE_INVALID -> "date invalid"
                    SslError.SSL_INVALID -> "invalid"
                    else -> "Unknown SSL issue"
                }

                // The view model turns this into sslErrorEvent, which shows showSslErrorDialog and
                // restarts on OK.
                webScreenViewModel.onSslError(
                    SslErrorData(
                        errorReason,
                        error.url
                    )
                )

                // The SSLException is never thrown; it only labels a report that carries the URL,
                // the reason text and the full error string as properties.
                Crashes.trackError(
                        SSLException("SSL Error"),
                        mapOf(
                                "url" to error.url,
                                "errorReason" to errorReason,
                                "error string" to error.toString()
                        ),
                        null
                )
            }
        })

        webBinding.webView.webChromeClient = object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? {
                // Returns a 10 by 10 bitmap with every pixel transparent, which replaces the
                // default video poster.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // For fullscreen video, immersive flags hide the status and navigation bars and
                // the video view goes into the fullscreen container above the page.
                super.onShowCustomView(view, callback)
                window.decorView.apply {
                    systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE
                }

                webBinding.fullscreenContainer.visibility = View.VISIBLE
                webBinding.fullscreenContainer.addView(view)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                // Undoes the fullscreen state by resetting the flags to LAYOUT_STABLE alone and
                // emptying and hiding the container.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                webBinding.fullscreenContainer.visibility = View.GONE
                webBinding.fullscreenContainer.removeAllViews()
            }

            override fun onProgressChanged(webView: WebView?, progress: Int) {
                // Progress runs from 0 to 100; the fade model decides when the fade-in event
                // fires.
                webViewFadeInViewModel.onProgressChanged(progress)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                webScreenViewModel.onConsoleMessage(consoleMessage)
                // Returning super's result keeps the default console handling after the view model
                // has seen the message.
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // fileChooserParams are ignored; with a null callback nothing opens.
                callback?.let {imageChooserHandler.open(FileChooserCallback(it))}
                // Always true, which tells the WebView the app owns the chooser and will answer
                // the callback.
                return true
            }
        }

        setDownloadListener()

        val settings = webBinding.webView.settings
        // JavaScript is needed for the bridge objects and for the callbacks they inject; DOM
        // storage allows the page's web storage.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        // Bound to this activity's lifecycle; each fade-in event fades the WebView in.
        webViewFadeInViewModel.fadeInEvent().toLiveData().observe(this) { configureWebViewUrlState() }

        // Bridges are added last, but still before the first loadUrl, because the WebView only
        // exposes added objects to pages loaded afterwards.
        addJavascriptBridges()
    }

    /**
     * Order matters: the binding must exist before WebApp and the view models use the WebView, and
     * webScreenViewModel must be assigned before any observer below refers to it.
     */
    private fun initialise(savedInstanceState: Bundle?) {

        ActivitySetup.configure(this)
        webBinding = WebBinding.inflate(layoutInflater)
        setContentView(webBinding.root)

        webBinding.versionText.text = "7.4.2/69"

        webApp = WebApp(
            cookieAccessor,
            WebViewHolder(webBinding.webView),
            moshi,
            analyticsTracker
        )

        val data = intent.data
        Logger.debug("url: $data")

        // The route extra is keyed by the class's qualified name; a missing extra gives null,
        // while an extra of another type fails the cast.
        val serializableExtra = intent.getSerializableExtra(Router.Route::class.qualifiedName) as Router.Route?
        val viewModel: WebScreenViewModel by di.instance(arg = WebScreenViewModelParams(this, webApp, di, data, serializableExtra))
        webScreenViewModel = viewModel

        webViewClientSelector = WebViewClientSelector(cookieAccessor)
        imageUploadViewModel.launchEvent().observeEvent(this) { intentResult -> handleIntentResult(intentResult) }

        serverMaintenanceDialogViewModel.navigateEvent().observe(this) {
            router.navigate()
        }

        serverMaintenanceDialogViewModel.exitEvent().observe(this) {
            webScreenViewModel.exit()
        }
        clientConfigViewModel.userAgent().observe(this) { userAgent ->
            webBinding.webView.settings.userAgentString = userAgent
        }

        clientConfigViewModel.statusBarSetting().observe(this) { coloured ->
            statusBarColourChanger.update(webBinding.webView, coloured)
        }

        // The identifier is ignored, so any configuration change reloads the page through refresh.
        clientConfigViewModel.configurationChangedEvent().observeEvent(this) { identifier ->
            webScreenViewModel.refresh()
        }

        // MSAL dialogs report back here: retry restarts the activity or reloads, and exit closes
        // through the view model.
        val msalRetryDialogFragmentViewModel: MsalRetryDialogFragmentViewModel by di.instance(arg = this)
        msalRetryDialogFragmentViewModel.restartEvent().observeEvent(this) { restartActivity() }
        msalRetryDialogFragmentViewModel.exitEvent().observeEvent(this) { webScreenViewModel.exit() }
        val msalRefreshErrorDialogFragmentViewModel: MsalRefreshErrorDialogFragmentViewModel by di.instance(arg = this)
        msalRefreshErrorDialogFragmentViewModel.retryEvent().observeEvent(this) { webScreenViewModel.retryLoad() }
        msalRefreshErrorDialogFragmentViewModel.exitEvent().observeEvent(this) { webScreenViewModel.exit() }
        webScreenConnectionErrorDialogViewModel.retryEvent().observeEvent(this) { reloadPageFromViewModel() }

        Logger.debug("-")

        intent.let { intent ->

            val clientConfig = clientConfiguration(intent)
            if (clientConfig == null) {
                Logger.warn("NO CONFIG!")
            } else {
                webScreenViewModel.setClientConfiguration(clientConfig)
                clientConfigViewModel.setClientConfiguration(clientConfig)
            }
        }

        // Each load request goes through loadUrlAndConfigure, so the first one also performs the
        // WebView setup.
        webScreenViewModel.loadUrlEvent().observeEventForever(
                { urlToLoad ->
                    loadUrlAndConfigure(urlToLoad.toString())
                }
        )

        webScreenViewModel.finishEvent().observeEvent(this) { finishActivity() }
        // The step count is negated in goBackOrForward, so a positive count moves back.
        webScreenViewModel.navigateHistoryEvent().observeEvent(this) { steps: Int -> goBackOrForward(steps) }
        webScreenViewModel.closeEvent().observeEvent(this) { finishIfNotFinishing() }
        webScreenViewModel.clearCacheEvent().observeEvent(this) { reloadAfterClear() }
        webScreenViewModel.restartEvent().observeEvent(this) { restartWebScreen() }
        webScreenViewModel.msalRetryEvent().observeEventForever({ message ->
            showMsalRetryDialog(message)
        })
        webScreenViewModel.msalRefreshErrorEvent().observeEventForever({ message ->
            showMsalRefreshErrorDialog(message)
        })
        webScreenViewModel.errorEvent().observeSignalForever({
            showErrorDialog()
        })
        webScreenViewModel.secondConfirmationEvent().observeEvent(this) {
            showSecondConfirmationDialog()
        }
        webScreenViewModel.confirmationEvent().observeEvent(this) {
            showConfirmationDialog()
        }
        webScreenViewModel.sslErrorEvent().observeEventForever({ sslErrorData ->
            showSslErrorDialog(sslErrorData)
        })

        webScreenViewModel.rotationAllowed().observeForever { allowed ->
            screenOrientation.setRotationAllowed(allowed)
        }
        webScreenViewModel.notificationPermissionEvent().observeEvent(this) {
            // Both callbacks are empty, so whether permission is granted has no effect here.
            notificationPermission.request({ }, { })
        }
    }

    private fun showSslErrorDialog(sslErrorData: SslErrorData) {
        // The URL and the reason text fill the message; for example an expired certificate gives
        // the reason "expired".
        val message = getString(R.string.ssl_error_message, sslErrorData.url, sslErrorData.errorReason)
        alert(message, getString(R.string.ssl_error_title)) {
            positiveButton(android.R.string.ok) {
                restartWebScreen()
            }
        }.show()
    }

    private fun setDownloadListener() {
        // A method reference is used so every download goes through handleDownload's version
        // check.
        webBinding.webView.setDownloadListener(::handleDownload)
    }

    private fun handleDownload(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        // Downloads need storage access before they are handed on, up to Android 12; 13 never grants it.
        if (Build.VERSION.SDK_INT >= 33) return startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimeType))
        // Below API 33 the view intent starts only from the permission helper's execute block,
        // under request code 3; the app does not save the file itself, it passes the URL and MIME
        // type to whatever app handles ACTION_VIEW.
        permissionHelper.Request(3, "android.permission.WRITE_EXTERNAL_STORAGE").execute {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(Uri.parse(url), mimeType)
            startActivity(viewIntent)
        }
    }

    fun showErrorDialog() {
        Logger.debug("-")
        val webScreenErrorDialogFragmentFactory: WebScreenErrorDialogFragmentFactory by di.instance()
        webScreenErrorDialogFragmentFactory.create().show(supportFragmentManager)
        // When the dialog is dismissed, the view model is told the error dialog closed.
        webScreenErrorDialogViewModel.dismissEvent().observeEvent(this) { webScreenViewModel.onErrorDialogClosed() }
    }

    fun setWebScreenStatusError(errorCode: Int) {
        // No dialog unless the maintenance view model has a message; the status code is shown as
        // text, for example 503 becomes "503".
        serverMaintenanceDialogViewModel.message()?.let {
            val serverMaintenanceDialogFactory: ServerMaintenanceDialogFactory by di.instance()
            val errorCodeDialog = serverMaintenanceDialogFactory.create(this, it, errorCode.toString())
            errorCodeDialog.show(supportFragmentManager)
        }
    }

    fun restartWebScreen() {
        Logger.debug("restarting")
        restartActivity()
    }

    fun configureWebViewUrlState() {
        webViewFader.fadeIn(webBinding.webView)
    }

    fun handleIntentResult(intent: Intent) {
        // The launch intent wraps another intent under EXTRA_INTENT; an EXTRA_OUTPUT URI on that
        // inner intent marks a camera capture into that URI.
        val intentExtra = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        val outputUri = intentExtra?.getParcelableExtra<Uri?>(MediaStore.EXTRA_OUTPUT)
        // Also set to null for the picker path, so a stale camera URI cannot be reported by
        // onPictureTaken.
        pendingUploadUri = outputUri

        when (outputUri) {
            // No output URI means the gallery picker, restricted to images.
            null -> filePickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            else -> imagePickerLauncher.launch(outputUri)
        }
    }

    fun finishIfNotFinishing() {
        // The check keeps router.close from running again when the activity is already finishing.
        if (!isFinishing) {
            router.close()
            finish()
        }
    }

    fun setCurrentUrl(url: String?) {
        currentUrl = url
    }

    fun finishActivity() {
        finish()
    }

    fun reloadAfterClear(){
        // WebView methods must be called on the UI thread; runOnUiThread runs the block at once
        // when already on it.
        runOnUiThread {
            clearWebBindingCache()
        }
    }

    private fun clearWebBindingCache() {
        // true also removes disk-cached files; form data and back/forward history are cleared too,
        // and nothing is reloaded here.
        webBinding.webView.clearCache(true)
        webBinding.webView.clearFormData()
        webBinding.webView.clearHistory()
    }

    fun showMsalRefreshErrorDialog(message: String) {
        val msalRefreshErrorDialogFragmentFactory: MsalRefreshErrorDialogFragmentFactory by di.instance()
        val dialog = msalRefreshErrorDialogFragmentFactory.create(resources, message)
        dialog.show(supportFragmentManager)
    }

    fun showMsalRetryDialog(message: String) {
        val msalRetryDialogFragmentFactory: MsalRetryDialogFragmentFactory by di.instance()
        val dialog = msalRetryDialogFragmentFactory.create(resources, message)
        dialog.show(supportFragmentManager)
    }

    fun goBackOrForward(steps: Int) {
        // For example steps = 2 gives goBackOrForward(-2), two pages back.
        webBinding.webView.goBackOrForward(-steps)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun loadUrlAndConfigure(url: String) {
        Logger.debug(url)
        // Setup must come first so the client, settings and bridges are in place before the first
        // page loads.
        configureWebView()
        webBinding.webView.loadUrl(url)
    }

    // HOOKS OFF THE JAVASCRIPT BRIDGE
    // Each object is exposed to the page under the given name and receives messages through postMessage.
    private fun addJavascriptBridges() {
        // Bridge methods are called on a WebView background thread, so any UI work in them is
        // posted to a Handler.
        webBinding.webView.addJavascriptInterface(AndroidDisableInternalUrlFiltering(), "androidDisableInternalURLFiltering")
        webBinding.webView.addJavascriptInterface(AndroidEnableInternalUrlFiltering(), "androidEnableInternalURLFiltering")
        webBinding.webView.addJavascriptInterface(AndroidPresentOfflineReading(), "androidPresentOfflineReading")
        webBinding.webView.addJavascriptInterface(OfflineReadingListChangeMonitor(), "offlineReadingListChangeMonitor")
        webBinding.webView.addJavascriptInterface(AndroidUnilyApplicationState(), "androidUnilyApplicationState")
        webBinding.webView.addJavascriptInterface(AndroidAnalyticsSpike(), "androidAnalSpike")
        webBinding.webView.addJavascriptInterface(AndroidAnalyticsSuccessHandler(), "androidAnalyticsSuccessHandler")
        webBinding.webView.addJavascriptInterface(AndroidAnalyticsFailureHandler(), "androidAnalyticsFailureHandler")
    }

    private inner class AndroidDisableInternalUrlFiltering {
        /**
         * Created on the main thread from addJavascriptBridges, so posted blocks run on the main
         * thread.
         */
        private val handler = Handler()

        @JavascriptInterface
        fun postMessage(input: String) {
            // The input must be JSON with a "didDisableCallback" field, or JSONObject throws; for
            // example {"didDisableCallback":"done()"} later loads javascript:(function()
            // {done()})().
            val callback = JSONObject(input).get("didDisableCallback")
            handler.post {
                // Reading the WebView URL has to happen on the UI thread; the saved URL backs the
                // reload menu item, and the shown action bar makes that menu reachable.
                setCurrentUrl(webBinding.webView.url)
                supportActionBar?.show()
            }
            // Called directly on the bridge thread, before either posted block runs.
            webScreenViewModel.setInternalUrlFilteringEnabled(false)
            // Queued after the first post, so the page's callback runs only once the URL is saved
            // and the bar is shown.
            handler.post {
                webBinding.webView.loadUrl("javascript:(function() {$callback})()")
            }
        }
    }

    private inner class AndroidEnableInternalUrlFiltering {
        private val handler = Handler()

        @JavascriptInterface
        fun postMessage(input: String) {
            // Same pattern as disabling, but it reads "didEnableCallback" and hides the action bar
            // before running the callback.
            val callback = JSONObject(input).get("didEnableCallback")
            webScreenViewModel.setInternalUrlFilteringEnabled(true)
            handler.post {
                supportActionBar?.hide()
                webBinding.webView.loadUrl("javascript:(function() {$callback})()")
            }
        }
    }

    private inner class AndroidPresentOfflineReading {
        @JavascriptInterface
        fun postMessage(input: String) {
            webScreenViewModel.presentOfflineReading()
        }
    }

    private inner class OfflineReadingListChangeMonitor {
        @JavascriptInterface
        fun postMessage(input: String) {
            webScreenViewModel.onOfflineReadingListChanged()
        }
    }

    private inner class AndroidUnilyApplicationState {
        @JavascriptInterface
        fun postMessage(input: String) {
            webScreenViewModel.onApplicationStateChanged()
        }
    }

    private inner class AndroidAnalyticsSpike {
        private val spikeTimer = AnalyticsSpikeTimer(analyticsTracker)

        @JavascriptInterface
        fun postMessage(input: String) {
            // A "state" of "start" starts the timer and any other value stops it; a missing field
            // or input that is not JSON throws.
            if (JSONObject(input).get("state") == "start") {
                spikeTimer.start()
            } else {
                spikeTimer.stop()
            }
        }
    }

    private inner class AndroidAnalyticsSuccessHandler {
        @JavascriptInterface
        fun postMessage(input: String) {
            // The raw message is passed on unparsed, as is the failure message below.
            analyticsTracker.onSuccess(input)
        }
    }

    private inner class AndroidAnalyticsFailureHandler {
        @JavascriptInterface
        fun postMessage(input: String) {
            analyticsTracker.onFailure(input)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // The view model decides how far to move through the WebView's back/forward list.
        val backForwardList = webBinding.webView.copyBackForwardList()
        // super is not called, so Back never closes the activity directly; the view model answers
        // with a history step, a close or nothing.
        webScreenViewModel.onBackPressed(backForwardList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initialise sets the content view, so the toolbar can only be found after it.
        initialise(savedInstanceState)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu supplies the action_reload item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.web_screen, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        webScreenViewModel.release()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.debug(intent.toString())
        // setIntent makes later reads of intent, such as restartActivity, see the newest one.
        setIntent(intent)
        webScreenViewModel.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_reload -> {
                // Loads the saved URL instead of reloading the WebView; with no saved URL nothing
                // happens, but the item still counts as handled.
                currentUrl?.let {
                    webBinding.webView.loadUrl(it)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        Logger.debug("-")
        super.onPause()
        // Mirrors onResume: visibility is cleared and the receiver registered there is removed.
        appState.setVisible(false)
        unregisterReceiver(restrictionsReceiver)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.debug("$requestCode $permissions $grantResults")
        // Results are matched to the pending requests by request code (1 for camera, 3 for
        // storage).
        permissionHelper.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        // Runs after the activity returns from being stopped.
        webScreenViewModel.retryLoad()
    }

    override fun onResume() {
        Logger.debug("-")
        super.onResume()
        // Drop a leftover alert dialog before refreshing the page.
        offlineReadingConnectionAction.run(this) {
            supportFragmentManager.findFragmentByTag("SimpleAlertDialogFragment")?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            webScreenViewModel.refresh()
        }

        appState.setVisible(true)
        // Registered on every resume, matching the unregister in onPause.
        registerReceiver(restrictionsReceiver, restrictionsFilter)
        analyticsTracker.onResume()
    }

    override fun onStop() {
        super.onStop()
        // Dismisses the held dialog, if any, when the activity stops.
        alertDialog?.dismiss()
    }
}
