/*
 * Bundles the inputs the fallback policy reads: the previous attempt's failure reason, candidate
 * id and transport, the candidates to choose from, and the reconnect strategy.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.model.AndroidTransportVariant

data class AndroidTransportFallbackDecisionContext(
    val previousFailureReason: String? = null,
    val previousCandidateId: String? = null,
    val previousTransport: AndroidTransportVariant? = null,
    val availableCandidates: List<AndroidConnectCandidatePath>,
    val reconnectStrategy: AndroidReconnectStrategy? = null,
)
