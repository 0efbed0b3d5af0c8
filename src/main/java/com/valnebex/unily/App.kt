package com.valnebex.unily

import android.app.Application
import org.kodein.di.DI

/** The Application: builds the process-wide graph that every screen looks its parts up in. */
class App : Application() {

    companion object {
        lateinit var di: DI
    }

    override fun onCreate() {
        super.onCreate()
        di = AppDiContainer.get(this)
    }

    class LifecycleTracker

    class AppVisibility {
        var visible = false
            private set

        fun setVisible(visible: Boolean) {
            this.visible = visible
        }
    }
}
