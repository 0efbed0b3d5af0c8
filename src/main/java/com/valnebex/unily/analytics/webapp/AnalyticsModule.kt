package com.valnebex.unily.analytics.webapp

import analytics.AnalyticsTracker
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

fun analyticsModule() = DI.Module("analytics") {
    bind<AnalyticsTracker>() with singleton { AnalyticsTracker() }
}
