package offline

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.valnebex.unily.AppDialogFragment
import com.valnebex.unily.ConnectivityChecker
import com.valnebex.unily.R

/** Runs an action that needs the network, or tells the user that there is none. */
class OfflineReadingConnectionAction(private val connectivityChecker: ConnectivityChecker) {

    fun run(activity: FragmentActivity, block: () -> Unit) {
        val fragments = activity.supportFragmentManager
        when {
            connectivityChecker.isConnected() -> block()
            fragments.findFragmentByTag(TAG) == null ->
                SimpleAlertDialogFragment().with(null, activity.getString(R.string.offline_message)).show(fragments, TAG)
        }
    }

    class SimpleAlertDialogFragment : AppDialogFragment() {
        override fun AlertDialog.Builder.buttons() {
            setPositiveButton(R.string.dialog_ok, null)
        }
    }

    companion object {
        const val TAG = "SimpleAlertDialogFragment"
    }
}
