/*
 * Offers two ways to run code behind a runtime permission. PermissionHelper runs the block at once
 * if the permission is held. Otherwise it parks the block and its denial callback under the
 * request code, and relies on the activity passing the result to onRequestPermissionsResult.
 * NotificationPermissionRequester uses the Activity Result API instead, so it must be constructed
 * before the activity starts.
 */
package permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class PermissionHelper(private val activity: Activity) {
    private val pending = mutableMapOf<Int, Pair<() -> Unit, () -> Unit>>()

    inner class Request(private val requestCode: Int, private val permission: String) {
        fun execute(onDenied: () -> Unit = {}, block: () -> Unit) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                block()
            } else {
                // A second request with the same code before any result replaces the earlier
                // callbacks, which then never run.
                pending[requestCode] = block to onDenied
                ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        val (block, onDenied) = pending.remove(requestCode) ?: return
        // An empty result array, as when the request is interrupted, counts as a denial; an
        // unknown code does nothing.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) block() else onDenied()
    }
}

/** Asks for POST_NOTIFICATIONS where the SDK needs it and notifications are off. */
class NotificationPermissionRequester(
    private val notificationManager: NotificationManagerCompat,
    activity: ComponentActivity
) {
    private var callbacks: Pair<() -> Unit, () -> Unit>? = null
    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        callbacks?.let { (onGranted, onDenied) -> if (granted) onGranted() else onDenied() }
    }

    fun request(onGranted: () -> Unit, onDenied: () -> Unit) {
        // Below API 33 notifications need no runtime permission, so onGranted runs at once without
        // touching callbacks.
        if (Build.VERSION.SDK_INT < 33 || notificationManager.areNotificationsEnabled()) return onGranted()
        callbacks = onGranted to onDenied
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
