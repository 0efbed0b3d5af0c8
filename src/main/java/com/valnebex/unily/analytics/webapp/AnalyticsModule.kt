/*
 * Binds one AnalyticsTracker for the whole graph that imports this module.
 */
package com.valnebex.unily.analytics.webapp

import analytics.AnalyticsTracker
import org.kodein.di.DI
import org.kodein.di.bindSingleton

fun analyticsModule() = DI.Module("analytics") {
    bindSingleton { AnalyticsTracker() }
}
