/*
 * Immutable record of connect timing, penalized candidate ids and the last successful candidate;
 * lists start empty.
 */
package tech.elrerex.android.transport.policy

data class AndroidPerformanceSignalSnapshot(
    val lastConnectDurationMs: Long? = null,
    val timeoutPenaltyCandidateIds: List<String> = emptyList(),
    val unstableCandidateIds: List<String> = emptyList(),
    val lastSuccessfulCandidateId: String? = null,
)
