/*
 * Holds the web screen's view-model pieces. ClientConfigViewModel exposes the user agent and
 * status-bar setting as live data. It raises a one-shot event when a different configuration
 * replaces one already set. WebViewFadeInViewModel signals once when loading first reaches 100,
 * and WebViewFader animates the view to full opacity. ImageUploadViewModel keeps the chooser
 * callback, emits a wrapped camera or gallery intent, and answers the callback when the result
 * returns.
 */
package webscreen

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valnebex.unily.AppDialogFragment
import com.valnebex.unily.ClientConfiguration
import com.valnebex.unily.DialogViewModel
import com.valnebex.unily.EventLiveData
import com.valnebex.unily.R
import com.valnebex.unily.signal
import media.MediaFiles
import upload.FileChooserCallback

class ClientConfigViewModel : ViewModel() {
    private var configuration: ClientConfiguration? = null
    private val userAgent = MutableLiveData<String>()
    private val statusBarSetting = MutableLiveData<Boolean?>()
    private val configurationChanged = EventLiveData<String>()

    fun userAgent() = userAgent
    fun statusBarSetting() = statusBarSetting
    fun configurationChangedEvent() = configurationChanged

    /** A configuration other than the one before raises the change event with the new site's URL. */
    fun setClientConfiguration(configuration: ClientConfiguration) {
        val before = this.configuration
        this.configuration = configuration
        userAgent.value = configuration.userAgent
        statusBarSetting.value = configuration.statusBarSetting
        // The first configuration only fills the live data, since before is null; setting an equal
        // one again raises nothing.
        if (before != null && before != configuration) configurationChanged.send(configuration.url)
    }
}

class WebViewFadeInViewModel {
    private var faded = false
    private val fadeIn = EventLiveData<Unit>()

    fun fadeInEvent() = fadeIn

    fun onProgressChanged(progress: Int) {
        // Progress may reach 100 on every page load; the flag limits the fade to the first.
        if (progress >= 100 && !faded) {
            faded = true
            fadeIn.signal()
        }
    }
}

class WebViewFader {
    fun fadeIn(webView: WebView) {
        webView.animate().alpha(1f).setDuration(300)
    }
}

class WebScreenErrorDialogViewModel : DialogViewModel() {
    fun dismissEvent() = dismissed
}

class WebScreenErrorDialogFragmentFactory {
    fun create() = AppDialogFragment.create(WebScreenErrorDialogViewModel::class, null, R.string.page_error_message, R.string.dialog_ok)
}

class WebScreenConnectionErrorDialogViewModel : DialogViewModel() {
    fun retryEvent() = positive
}

class WebScreenConnectionErrorDialogFragmentFactory {
    fun create() = AppDialogFragment.create(WebScreenConnectionErrorDialogViewModel::class, null, R.string.connection_error_message, R.string.retry)
}

/** Hands the page's file chooser the pictures taken or the images chosen for it. */
class ImageUploadViewModel(private val mediaFiles: MediaFiles) {
    private var callback: FileChooserCallback? = null
    private val launch = EventLiveData<Intent>()

    fun launchEvent() = launch

    fun captureImage(callback: FileChooserCallback) = launchFor(
        callback,
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, mediaFiles.newImageUri())
    )

    fun chooseFiles(callback: FileChooserCallback) = launchFor(callback, Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))

    private fun launchFor(callback: FileChooserCallback, intent: Intent) {
        this.callback = callback
        // The real request travels as the EXTRA_INTENT of an otherwise empty intent.
        launch.send(Intent().putExtra(Intent.EXTRA_INTENT, intent))
    }

    /**
     * An empty selection is answered as null, the same as a cancel.
     */
    fun onUploadsChosen(uris: List<Uri>) = answer(uris.ifEmpty { null })

    fun onUploadCancelled() = answer(null)

    private fun answer(uris: List<Uri>?) {
        // Clearing the callback afterwards makes a late or repeated result for the same chooser
        // answer nobody.
        callback?.answer(uris)
        callback = null
    }
}
