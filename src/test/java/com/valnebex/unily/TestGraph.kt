package com.valnebex.unily

import org.robolectric.RuntimeEnvironment

/** Robolectric makes a new App for each test while statics live on: give it a graph of its own. */
fun freshGraph(): App {
    val app = RuntimeEnvironment.getApplication() as App
    AppDiContainer.setInstance(AppDiContainer(app))
    App.di = AppDiContainer.get(app)
    return app
}
