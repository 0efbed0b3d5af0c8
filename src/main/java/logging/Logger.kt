/*
 * Writes debug and warning messages to Android's log under one fixed tag.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "Unily"

    fun debug(message: String) = Log.d(TAG, message)

    fun warn(message: String) = Log.w(TAG, message)
}
