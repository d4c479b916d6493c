/*
 * Result of a transport fallback choice: whether to switch, which candidate, and why.
 */
package tech.elrerex.android.transport.policy

data class AndroidTransportFallbackDecision(
    val shouldSwitchTransport: Boolean,
    val selectedCandidate: AndroidConnectCandidatePath?,
    val decisionReason: String,
)
