/*
 * Runs a block at once when the checker reports a connection. Otherwise it shows an offline alert,
 * but only when no fragment under the same tag is already present, so repeated calls while offline
 * never stack a second alert.
 */
package offline

import androidx.fragment.app.FragmentActivity
import com.valnebex.unily.AppDialogFragment
import com.valnebex.unily.ConnectivityChecker
import com.valnebex.unily.DialogViewModel
import com.valnebex.unily.R

/** Runs an action that needs the network, or tells the user that there is none. */
class OfflineReadingConnectionAction(private val connectivityChecker: ConnectivityChecker) {

    fun run(activity: FragmentActivity, block: () -> Unit) {
        val fragments = activity.supportFragmentManager
        when {
            connectivityChecker.isConnected() -> block()
            fragments.findFragmentByTag(TAG) == null ->
                AppDialogFragment.create(DialogViewModel::class, null, R.string.offline_message, R.string.dialog_ok).show(fragments, TAG)
        }
    }

    companion object {
        /**
         * BridgesTest looks this tag up to tell whether the offline alert is showing.
         */
        const val TAG = "SimpleAlertDialogFragment"
    }
}
