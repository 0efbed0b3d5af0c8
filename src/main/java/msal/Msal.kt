/*
 * Defines two sign-in failure dialogs. Each pairs a view model that gives the base dialog's
 * positive and negative events task names (restart or retry, and exit) with a factory. The factory
 * builds an AppDialogFragment from that view model class, the sign-in-failed title, the given
 * message and two button labels.
 */
package msal

import android.content.res.Resources
import com.valnebex.unily.AppDialogFragment
import com.valnebex.unily.DialogViewModel
import com.valnebex.unily.R

class MsalRetryDialogFragmentViewModel : DialogViewModel() {
    fun restartEvent() = positive
    fun exitEvent() = negative
}

class MsalRetryDialogFragmentFactory {
    fun create(resources: Resources, message: String) = AppDialogFragment.create(
        MsalRetryDialogFragmentViewModel::class, R.string.sign_in_failed, message, R.string.restart, R.string.exit
    )
}

class MsalRefreshErrorDialogFragmentViewModel : DialogViewModel() {
    fun retryEvent() = positive
    fun exitEvent() = negative
}

class MsalRefreshErrorDialogFragmentFactory {
    fun create(resources: Resources, message: String) = AppDialogFragment.create(
        MsalRefreshErrorDialogFragmentViewModel::class, R.string.sign_in_failed, message, R.string.retry, R.string.exit
    )
}
