/*
 * Declares the bridge types as plain holders: each keeps the activity and helpers it is
 * constructed with, and none defines behaviour here. DeviceBridge is a single object, and
 * ClipboardBridge and StorageBridge hold nothing.
 */
package bridge

import androidx.fragment.app.FragmentActivity
import media.ImageCompressor
import media.ImageResizer
import media.ImageStore
import media.MediaPicker
import notifications.MessageHandler

class PushBridge(val activity: FragmentActivity, val messageHandler: MessageHandler)

class ShareBridge(val activity: FragmentActivity)

object DeviceBridge

class DownloadBridge(val activity: FragmentActivity)

class ClipboardBridge

class ImageBridge(
    val activity: FragmentActivity,
    val imageCompressor: ImageCompressor,
    val imageResizer: ImageResizer,
    val imageStore: ImageStore,
    val mediaPicker: MediaPicker
)

class StorageBridge

class DialogBridge(val activity: FragmentActivity)
