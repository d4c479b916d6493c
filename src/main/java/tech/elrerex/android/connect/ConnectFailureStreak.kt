/*
 * Tracks a streak of connect failures for one region key inside a sliding time window, returning
 * true and clearing the count once the threshold is reached. Callers can filter reason codes
 * through countsTowardStreak before recording.
 */
package tech.elrerex.android.connect

class ConnectFailureStreak(
    private val threshold: Int = DEFAULT_THRESHOLD,
    private val windowMs: Long = DEFAULT_WINDOW_MS,
) {
    private var regionKey: String? = null
    private val failureTimes = ArrayDeque<Long>()

    fun recordFailure(regionKey: String, nowMs: Long): Boolean {
        // A different key, compared ignoring case, discards the previous key's failures so streaks
        // never mix regions.
        if (!regionKey.equals(this.regionKey, ignoreCase = true)) {
            this.regionKey = regionKey
            failureTimes.clear()
        }
        failureTimes.addLast(nowMs)
        // With defaults, failures at minutes 0, 4 and 11 drop the first (11 > 10), leaving two, so
        // no trigger.
        while (failureTimes.isNotEmpty() && (nowMs - failureTimes.first()) > windowMs) {
            failureTimes.removeFirst()
        }
        if (failureTimes.size >= threshold) {
            failureTimes.clear()
            return true
        }
        return false
    }

    fun reset() {
        regionKey = null
        failureTimes.clear()
    }

    companion object {
        const val DEFAULT_THRESHOLD = 3
        const val DEFAULT_WINDOW_MS = 10L * 60L * 1000L

        private val NOT_COUNTED = setOf(
            "CANCELLED",
            "SESSION_EXPIRED",
            "REGION_UNAVAILABLE",
            "OPERATION_IN_PROGRESS",
        )

        /**
         * A null code is not in the set, so it counts.
         */
        fun countsTowardStreak(reasonCode: String?): Boolean =
            reasonCode !in NOT_COUNTED
    }
}
