/*
 * Builds immutable snapshots of connect-performance signals from transport state, and derives new
 * snapshots that add a failing candidate to the timeout or unstable list. The state passed in is
 * only read, so a penalty lasts only if the caller stores the returned snapshot.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.model.AndroidTransportState

object AndroidPerformanceSignalPolicy {
    fun snapshot(state: AndroidTransportState): AndroidPerformanceSignalSnapshot {
        return AndroidPerformanceSignalSnapshot(
            lastConnectDurationMs = state.lastConnectDurationMs,
            timeoutPenaltyCandidateIds = state.timeoutPenaltyCandidateIds,
            unstableCandidateIds = state.unstableCandidateIds,
            lastSuccessfulCandidateId = state.lastSuccessfulCandidateId,
        )
    }

    fun recordFailurePenalty(
        state: AndroidTransportState,
        reasonCode: AndroidTransportFailureReasonCode?,
        candidateId: String?,
    ): AndroidPerformanceSignalSnapshot {
        // Without both an id and a reason there is nothing to penalize, so the current signals
        // come back unchanged.
        if (candidateId == null || reasonCode == null) {
            return snapshot(state)
        }
        return when (reasonCode) {
            AndroidTransportFailureReasonCode.TIMEOUT -> {
                // The id is appended, repeats are dropped keeping the first place, then the last
                // five are kept: [a,b,c,d,e]+b stays [a,b,c,d,e], while [a,b,c,d,e]+f becomes
                // [b,c,d,e,f].
                snapshot(state).copy(
                    timeoutPenaltyCandidateIds = (state.timeoutPenaltyCandidateIds + candidateId)
                        .distinct()
                        .takeLast(5),
                )
            }
            AndroidTransportFailureReasonCode.RUNTIME_LOST_AFTER_CONNECTED -> {
                snapshot(state).copy(
                    unstableCandidateIds = (state.unstableCandidateIds + candidateId)
                        .distinct()
                        .takeLast(5),
                )
            }
            else -> snapshot(state)
        }
    }
}
