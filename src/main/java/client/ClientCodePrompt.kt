/*
 * Shows a dialog with one text field that can't be cancelled. The caller's onEntered runs only
 * after the code is in ClientCodeStore, so the caller can read it straight away.
 */
package client

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.valnebex.unily.ClientCodeStore
import com.valnebex.unily.R

/** Asks for the client code, refuses an empty one, and stores the code entered. */
class ClientCodePrompt(val activity: FragmentActivity, val clientCodeStore: ClientCodeStore) {

    fun ask(message: String?, onEntered: () -> Unit) {
        val input = EditText(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.client_code_title)
            .setMessage(message)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_ok, null)
            .show()
        // The OK listener is set on the button after show() rather than through setPositiveButton,
        // because a builder listener would let every click close the dialog. Set this way, an
        // empty entry leaves the dialog open with an error. An input of "  abc " is trimmed to
        // "abc" and stored before onEntered runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val code = input.text.toString().trim()
            if (code.isEmpty()) {
                input.error = activity.getString(R.string.client_code_empty)
            } else {
                clientCodeStore.clientCode = code
                dialog.dismiss()
                onEntered()
            }
        }
    }
}
