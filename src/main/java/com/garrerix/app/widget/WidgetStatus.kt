package com.garrerix.app.widget

/** One place that decides what every surface says for the same facts. */
object WidgetStatus {
    enum class Empty { LOADING, NO_CONNECTION, UNREACHABLE }
    sealed class Label { object None : Label(); object Offline : Label(); data class Updated(val at: Long) : Label() }

    /** Consecutive failed runs before the status tells about them. */
    const val FAILS_TO_SHOW = 1

    /** Whether a run that left this many consecutive failures earns a quick retry. */
    fun retryRun(failsAfterRun: Int): Boolean = failsAfterRun in 1..3

    // Past when a cached answer should know better: ten minutes through a live clock, forty otherwise.
    const val STALE_LIVE_MS = 10L * 60_000
    const val STALE_MS = 40L * 60_000

    /**
     * The checks run in order. Offline wins over everything. Next, a card never fetched (fetchedAt
     * 0) shows nothing. After that, any failure streak shows the stamp even when the data is
     * fresh.
     */
    fun label(fetchedAt: Long, fails: Int, phoneOnline: Boolean, live: Boolean, now: Long): Label {
        if (!phoneOnline) return Label.Offline
        if (fetchedAt <= 0) return Label.None
        if (fails >= FAILS_TO_SHOW) return Label.Updated(fetchedAt)
        val threshold = if (live) STALE_LIVE_MS else STALE_MS
        // The comparison is strictly greater, so a live cache exactly ten minutes old still shows
        // no label.
        return if ((now - fetchedAt) > threshold) Label.Updated(fetchedAt) else Label.None
    }

    fun empty(fails: Int, phoneOnline: Boolean): Empty = when {
        !phoneOnline -> Empty.NO_CONNECTION
        fails >= FAILS_TO_SHOW -> Empty.UNREACHABLE
        else -> Empty.LOADING
    }
}
