/*
 * Routes a web page's file-chooser request. FileChooserHandler lets the user take a picture or
 * choose images, and CameraCaptureHandler holds the camera back behind a permission.
 * FileChooserCallback ensures the page's ValueCallback is answered exactly once. A cancelled
 * dialog or a denied permission answers null.
 */
package upload

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.webkit.ValueCallback
import com.valnebex.unily.R
import permissions.PermissionHelper

class FileChooserCallback(private val callback: ValueCallback<Array<Uri>>) {
    private var answered = false

    /**
     * Only the first answer reaches the page; later ones, such as a cancel after a result, are
     * dropped.
     */
    fun answer(uris: List<Uri>?) {
        if (!answered) {
            answered = true
            callback.onReceiveValue(uris?.toTypedArray())
        }
    }
}

/** Takes a picture once the camera permission is granted; without it the page's callback ends with none. */
class CameraCaptureHandler(
    private val request: PermissionHelper.Request,
    private val onPermitted: (FileChooserCallback) -> Unit
) {
    fun capture(callback: FileChooserCallback) = request.execute({ callback.answer(null) }) { onPermitted(callback) }
}

class FileChooserHandler(
    private val activity: Activity,
    private val cameraCapture: CameraCaptureHandler,
    private val chooseFiles: (FileChooserCallback) -> Unit,
    private val onCancelled: () -> Unit
) {
    fun open(callback: FileChooserCallback) {
        val choices = arrayOf(activity.getString(R.string.take_picture), activity.getString(R.string.choose_images))
        AlertDialog.Builder(activity)
            .setItems(choices) { _, which -> if (which == 0) cameraCapture.capture(callback) else chooseFiles(callback) }
            .setOnCancelListener {
                callback.answer(null)
                onCancelled()
            }
            .show()
    }
}
