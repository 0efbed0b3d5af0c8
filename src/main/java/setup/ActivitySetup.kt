/*
 * Provides an activity configuration hook whose configure call does nothing.
 */
package setup

import android.app.Activity

object ActivitySetup {
    fun configure(activity: Activity) {}
}
