/*
 * Counts analytics results in an in-memory tally and logs each one, and a timer reports measured
 * spans as spikes. The tally is sent to the page only by onResume, through the WebApp. A WebApp
 * sets itself as webApp when it is built, and until then onResume does nothing and returns null.
 */
package analytics

import com.valnebex.unily.WebApp
import logging.Logger

/** The page's analytics: results and spikes go to the log and a tally, which the page gets on resume. */
class AnalyticsTracker {
    var webApp: WebApp? = null
    private val tally = mutableMapOf("successes" to 0L, "failures" to 0L, "lastSpikeMillis" to 0L)

    fun onSuccess(message: String) {
        Logger.debug("analytics success: $message")
        tally["successes"] = tally.getValue("successes") + 1
    }

    fun onFailure(message: String) {
        Logger.warn("analytics failure: $message")
        tally["failures"] = tally.getValue("failures") + 1
    }

    fun onSpike(elapsedMillis: Long) {
        Logger.debug("analytics spike: $elapsedMillis ms")
        tally["lastSpikeMillis"] = elapsedMillis
    }

    fun onResume() = webApp?.call("window.androidAnalyticsResumed", tally)
}

class AnalyticsSpikeTimer(private val tracker: AnalyticsTracker) {
    private var startedAt: Long? = null

    fun start() {
        startedAt = System.currentTimeMillis()
    }

    fun stop() {
        // A stop without a start reports nothing. A start at 1000 ms and a stop at 1250 ms report
        // a spike of 250, and stop clears the start so a second stop is silent.
        startedAt?.let { tracker.onSpike(System.currentTimeMillis() - it) }
        startedAt = null
    }
}
