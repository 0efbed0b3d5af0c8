package media

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.valnebex.unily.ActivityProvider
import java.io.File

class MediaFiles(val activityProvider: ActivityProvider, private val context: Context) {
    /** A content uri, through the app's FileProvider, for a new image file in the cache. */
    fun newImageUri(): Uri {
        val file = File.createTempFile("upload", ".jpg", File(context.cacheDir, "images").apply { mkdirs() })
        return FileProvider.getUriForFile(context, context.packageName + ".files", file)
    }
}

class MediaPicker(val mediaFiles: MediaFiles)

class ImageCompressor(val context: Context, val quality: Int)

class ImageResizer(val context: Context, val maxSize: Int)

class ImageStore(val context: Context)
