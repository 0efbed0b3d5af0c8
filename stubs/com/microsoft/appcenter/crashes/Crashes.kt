// Stand-in for App Center Crashes (com.microsoft.appcenter), which no registry here serves: the error and
// its properties go to the log instead of the App Center service.
package com.microsoft.appcenter.crashes

import android.util.Log

object Crashes {
    @JvmStatic
    fun trackError(throwable: Throwable, properties: Map<String, String?>?, attachments: Iterable<Any>?) {
        Log.e("Crashes", "trackError $properties", throwable)
    }
}
