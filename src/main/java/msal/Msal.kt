package msal

import android.app.AlertDialog
import android.content.res.Resources
import androidx.lifecycle.ViewModel
import com.valnebex.unily.AppDialogFragment
import com.valnebex.unily.EventLiveData
import com.valnebex.unily.R
import com.valnebex.unily.signal

class MsalRetryDialogFragmentViewModel : ViewModel() {
    private val restart = EventLiveData<Unit>()
    private val exit = EventLiveData<Unit>()

    fun restartEvent() = restart
    fun exitEvent() = exit

    class Fragment : AppDialogFragment() {
        override fun AlertDialog.Builder.buttons() {
            val viewModel = shared<MsalRetryDialogFragmentViewModel>()
            setPositiveButton(R.string.restart) { _, _ -> viewModel.restart.signal() }
            setNegativeButton(R.string.exit) { _, _ -> viewModel.exit.signal() }
        }
    }
}

class MsalRetryDialogFragmentFactory {
    fun create(resources: Resources, message: String): AppDialogFragment =
        MsalRetryDialogFragmentViewModel.Fragment().with(resources.getString(R.string.sign_in_failed), message)
}

class MsalRefreshErrorDialogFragmentViewModel : ViewModel() {
    private val retry = EventLiveData<Unit>()
    private val exit = EventLiveData<Unit>()

    fun retryEvent() = retry
    fun exitEvent() = exit

    class Fragment : AppDialogFragment() {
        override fun AlertDialog.Builder.buttons() {
            val viewModel = shared<MsalRefreshErrorDialogFragmentViewModel>()
            setPositiveButton(R.string.retry) { _, _ -> viewModel.retry.signal() }
            setNegativeButton(R.string.exit) { _, _ -> viewModel.exit.signal() }
        }
    }
}

class MsalRefreshErrorDialogFragmentFactory {
    fun create(resources: Resources, message: String): AppDialogFragment =
        MsalRefreshErrorDialogFragmentViewModel.Fragment().with(resources.getString(R.string.sign_in_failed), message)
}
