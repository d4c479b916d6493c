/*
 * Decides whether a reconnect should move to a candidate with the same scope but a different
 * transport variant. evaluate normalizes the failure reason and checks it, or the reconnect
 * strategy, to decide whether a switch is worth trying. It then parses candidate ids shaped as
 * scope segments joined by colons plus a transport suffix, and picks the first matching candidate
 * in list order. Every outcome carries a reason string, and only a switch names a selected
 * candidate.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.model.AndroidTransportVariant

object AndroidTransportFallbackPolicy {
    fun evaluate(context: AndroidTransportFallbackDecisionContext): AndroidTransportFallbackDecision {
        val normalizedFailureReason = normalizeFailureReason(context.previousFailureReason)
        if (!shouldEvaluateTransportFallback(normalizedFailureReason, context.reconnectStrategy)) {
            return AndroidTransportFallbackDecision(
                shouldSwitchTransport = false,
                selectedCandidate = null,
                decisionReason = "transport_fallback_not_useful_for_current_context",
            )
        }

        val previousIdentity = parseCandidateIdentity(context.previousCandidateId)
        // An explicit previous transport takes precedence over the suffix parsed from the previous
        // candidate id.
        val previousTransport = context.previousTransport ?: previousIdentity?.transport

        // The parsed identity is required even when the transport is given, because its scope is
        // what alternates must match.
        if (previousIdentity == null || previousTransport == null) {
            return AndroidTransportFallbackDecision(
                shouldSwitchTransport = false,
                selectedCandidate = null,
                decisionReason = "transport_fallback_requires_previous_candidate_context",
            )
        }

        // Candidates whose ids do not parse get a null identity and never match. The transport
        // comparison uses the path's transportVariant, not its id suffix. For example, previous
        // "eu:node1:vless_ws" gives scope "eu:node1", so "eu:node1:vless_reality" with
        // VLESS_REALITY is chosen.
        val alternateCandidate = context.availableCandidates.firstOrNull { path ->
            val identity = parseCandidateIdentity(path.candidateId)
            identity?.scope == previousIdentity.scope && path.transportVariant != previousTransport
        }

        return if (alternateCandidate != null) {
            AndroidTransportFallbackDecision(
                shouldSwitchTransport = true,
                selectedCandidate = alternateCandidate,
                decisionReason = "transport_fallback:${previousTransport.name.lowercase()}->${alternateCandidate.transportVariant.name.lowercase()}:${normalizedFailureReason ?: "unknown"}",
            )
        } else {
            AndroidTransportFallbackDecision(
                shouldSwitchTransport = false,
                selectedCandidate = null,
                decisionReason = "no_alternate_transport_variant_available",
            )
        }
    }

    private fun parseCandidateIdentity(candidateId: String?): CandidateIdentity? {
        if (candidateId.isNullOrBlank()) return null

        // Scopes may contain colons, so only the last segment is treated as the transport and the
        // rest is rejoined as the scope.
        val parts = candidateId.split(":")
        if (parts.size < 2) return null

        // An id whose final segment is not a known variant (matched case-insensitively) yields no
        // identity.
        val transport = parts.lastOrNull()?.let(::parseTransportVariant) ?: return null
        val scopeParts = parts.dropLast(1)

        return CandidateIdentity(
            scope = scopeParts.joinToString(":"),
            transport = transport,
        )
    }

    private fun parseTransportVariant(raw: String): AndroidTransportVariant? {
        return when (raw.lowercase()) {
            "vless_ws" -> AndroidTransportVariant.VLESS_WS
            "vless_reality" -> AndroidTransportVariant.VLESS_REALITY
            else -> null
        }
    }

    private fun normalizeFailureReason(reason: String?): String? {
        if (reason.isNullOrBlank()) return null

        // Matching is by substring in this order, so a reason containing both "timeout" and
        // "retry_exhausted" maps to "timeout". Unrecognized reasons are only lowercased.
        return when {
            reason.contains("TIMEOUT", ignoreCase = true) -> "timeout"
            reason.contains("RUNTIME_LOST_AFTER_CONNECTED", ignoreCase = true) -> "runtime_lost_after_connected"
            reason.contains("retry_exhausted", ignoreCase = true) -> "retry_exhausted"
            else -> reason.lowercase()
        }
    }

    private fun shouldEvaluateTransportFallback(
        reason: String?,
        reconnectStrategy: AndroidReconnectStrategy?,
    ): Boolean {
        // This strategy forces evaluation even when the reason is null or not recognized.
        if (reconnectStrategy == AndroidReconnectStrategy.RECONNECT_WITH_TRANSPORT_FALLBACK) {
            return true
        }

        return when (reason) {
            "timeout",
            "retry_exhausted",
            "runtime_lost_after_connected",
            -> true

            else -> false
        }
    }

    private data class CandidateIdentity(
        val scope: String,
        val transport: AndroidTransportVariant,
    )
}
