/*
 * Shows one non-cancelable dialog holding a spinner over an activity. Calling show again dismisses
 * the previous dialog first, and hide does nothing when none is showing.
 */
package progress

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class ProgressHandler(val context: Context) {
    private var dialog: Dialog? = null

    fun show(activity: Activity) {
        hide()
        dialog = Dialog(activity).apply {
            setCancelable(false)
            setContentView(ProgressBar(activity))
            show()
        }
    }

    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
}
