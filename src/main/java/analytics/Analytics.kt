package analytics

import logging.Logger

/** What the page reports of its analytics. */
class AnalyticsTracker {
    fun onSuccess(message: String) = Logger.debug("analytics success: $message")

    fun onFailure(message: String) = Logger.warn("analytics failure: $message")

    fun onSpike(elapsedMillis: Long) = Logger.debug("analytics spike: $elapsedMillis ms")

    fun onResume() = Logger.debug("analytics resume")
}

/** Times a spike of the page's analytics work. */
class AnalyticsSpikeTimer(private val tracker: AnalyticsTracker) {
    private var startedAt: Long? = null

    fun start() {
        startedAt = System.currentTimeMillis()
    }

    fun stop() {
        startedAt?.let { tracker.onSpike(System.currentTimeMillis() - it) }
        startedAt = null
    }
}
