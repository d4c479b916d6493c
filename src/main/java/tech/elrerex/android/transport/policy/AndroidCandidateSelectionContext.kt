/*
 * Carries the inputs for choosing a connect candidate path. Only the operation kind and the
 * available candidates are required; candidate-id history, reconnect strategy and last success
 * default to null or empty.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.model.TransportOperationKind

data class AndroidCandidateSelectionContext(
    val operationKind: TransportOperationKind,
    val reconnectStrategy: AndroidReconnectStrategy? = null,
    val previousCandidateId: String? = null,
    val recentFailedCandidateIds: List<String> = emptyList(),
    val performancePenaltyCandidateIds: List<String> = emptyList(),
    val unstableCandidateIds: List<String> = emptyList(),
    val lastSuccessfulCandidateId: String? = null,
    val availableCandidates: List<AndroidConnectCandidatePath>
)
