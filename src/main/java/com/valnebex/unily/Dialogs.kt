package com.valnebex.unily

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import org.kodein.di.direct

/** An alert dialog whose buttons reach the view model that it shares with its activity. */
abstract class AppDialogFragment : DialogFragment() {

    fun show(manager: FragmentManager) = show(manager, javaClass.simpleName)

    fun with(title: String?, message: String) = apply { arguments = bundleOf("title" to title, "message" to message) }

    protected inline fun <reified T : ViewModel> shared(): T = App.di.direct.viewModel(requireActivity())

    protected abstract fun AlertDialog.Builder.buttons()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireActivity())
        .setTitle(arguments?.getString("title"))
        .setMessage(arguments?.getString("message"))
        .apply { buttons() }
        .create()
}

class ServerMaintenanceDialogViewModel : ViewModel() {
    var configuration: ClientConfiguration? = null
    private val navigate = EventLiveData<Unit>()
    private val exit = EventLiveData<Unit>()

    /** The configuration's maintenance message, if it has one. */
    fun message() = configuration?.serverMaintenanceMessage

    fun navigateEvent() = navigate
    fun exitEvent() = exit

    class Fragment : AppDialogFragment() {
        override fun AlertDialog.Builder.buttons() {
            val viewModel = shared<ServerMaintenanceDialogViewModel>()
            setPositiveButton(R.string.dialog_ok) { _, _ -> viewModel.navigate.signal() }
            setNegativeButton(R.string.exit) { _, _ -> viewModel.exit.signal() }
        }
    }
}

class ServerMaintenanceDialogFactory {
    fun create(activity: Activity, message: String, errorCode: String): AppDialogFragment =
        ServerMaintenanceDialogViewModel.Fragment().with(activity.getString(R.string.error_code, errorCode), message)
}
