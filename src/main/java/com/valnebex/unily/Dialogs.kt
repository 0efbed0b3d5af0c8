/*
 * Builds alert dialogs that report their buttons and their closing as one-shot events instead of
 * through callbacks. The fragment keeps only the view model's class name in its arguments. On
 * first use it loads that class and looks up the instance in the activity's store, so the activity
 * observing the same view model gets the events, even after the fragment is recreated.
 */
package com.valnebex.unily

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import org.kodein.di.direct
import kotlin.reflect.KClass

/** The events of a dialog's buttons and its closing, in a view model that the dialog shares with its activity. */
open class DialogViewModel : ViewModel() {
    val positive = EventLiveData<Unit>()
    val negative = EventLiveData<Unit>()
    val dismissed = EventLiveData<Unit>()
}

/** An alert dialog whose buttons raise their events in its DialogViewModel. */
class AppDialogFragment : DialogFragment() {
    /**
     * Lazy because requireArguments and requireActivity succeed only once the fragment is
     * attached.
     */
    private val viewModel by lazy {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(requireArguments().getString("model")!!) as Class<DialogViewModel>
        App.di.direct.viewModel(requireActivity(), type)
    }

    fun show(manager: FragmentManager) = show(manager, javaClass.simpleName)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        @Suppress("DEPRECATION")
        val text = { key: String -> arguments.get(key).let { if (it is Int) getString(it) else it as String? } }
        return AlertDialog.Builder(requireActivity())
            .setTitle(text("title"))
            .setMessage(text("message"))
            .setPositiveButton(arguments.getInt("positive")) { _, _ -> viewModel.positive.signal() }
            .apply { if (arguments.getInt("negative") != 0) setNegativeButton(arguments.getInt("negative")) { _, _ -> viewModel.negative.signal() } }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Any dismissal fires this, including the one after a button click, so observers can see
        // positive and then dismissed.
        viewModel.dismissed.signal()
    }

    companion object {
        /** Title and message are each a String or a string resource. */
        fun create(model: KClass<out DialogViewModel>, title: Any?, message: Any, positive: Int, negative: Int = 0) =
            AppDialogFragment().apply {
                arguments = bundleOf("model" to model.java.name, "title" to title, "message" to message, "positive" to positive, "negative" to negative)
            }
    }
}

class ServerMaintenanceDialogViewModel : DialogViewModel() {
    var configuration: ClientConfiguration? = null

    fun message() = configuration?.serverMaintenanceMessage

    fun navigateEvent() = positive
    fun exitEvent() = negative
}

class ServerMaintenanceDialogFactory {
    /**
     * The title is the error-code string with errorCode filled in. OK raises navigateEvent and the
     * exit button raises exitEvent, since those two return positive and negative.
     */
    fun create(activity: Activity, message: String, errorCode: String) = AppDialogFragment.create(
        ServerMaintenanceDialogViewModel::class, activity.getString(R.string.error_code, errorCode), message, R.string.dialog_ok, R.string.exit
    )
}
