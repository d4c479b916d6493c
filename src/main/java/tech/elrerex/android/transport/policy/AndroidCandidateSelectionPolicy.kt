/*
 * Builds an ordered list of connect paths from a reconnect strategy and a transport preference,
 * and picks one path from a selection context. The two methods share no state. selectCandidate
 * depends on list order, because ties go to the earliest entry that is not avoided. So when the
 * list comes from defaultCandidates, the Reality primary wins over the WebSocket fallback.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.backend.TRANSPORT_PREFERENCE_AUTO
import tech.elrerex.android.backend.TRANSPORT_PREFERENCE_REALITY_ONLY
import tech.elrerex.android.backend.TRANSPORT_PREFERENCE_WS_ONLY
import tech.elrerex.android.transport.model.AndroidTransportVariant

/**
 * The transport fallback strategy offers both variants, so selectCandidate can steer away from a
 * penalized one; every other strategy branch returns exactly one candidate. The Settings transport
 * preference narrows the list to one variant.
 */
object AndroidCandidateSelectionPolicy {
    /**
     * A null or unlisted strategy falls to the else branch and yields only the primary Reality
     * path.
     */
    fun defaultCandidates(
        reconnectStrategy: AndroidReconnectStrategy? = null,
        transportPreference: String = TRANSPORT_PREFERENCE_AUTO,
    ): List<AndroidConnectCandidatePath> {
        val primary = AndroidConnectCandidatePath(
            candidateId = "android-global:default-path:vless_reality",
            transportVariant = AndroidTransportVariant.VLESS_REALITY,
            regionId = "global",
            nodeId = "android-global-node",
            requiresCleanRuntimeRestart = true,
        )
        val fallback = AndroidConnectCandidatePath(
            candidateId = "android-global:default-path:vless_ws",
            transportVariant = AndroidTransportVariant.VLESS_WS,
            regionId = "global",
            nodeId = "android-global-node",
        )
        val profileRefresh = AndroidConnectCandidatePath(
            candidateId = "android-global-refresh:default-path:vless_reality",
            transportVariant = AndroidTransportVariant.VLESS_REALITY,
            regionId = "global",
            nodeId = "android-profile-refresh-node",
            requiresProfileRefresh = true,
            requiresCleanRuntimeRestart = true,
        )

        val candidates = when (reconnectStrategy) {
            AndroidReconnectStrategy.RECONNECT_WITH_TRANSPORT_FALLBACK -> listOf(
                primary,
                fallback,
            )
            AndroidReconnectStrategy.RECONNECT_WITH_PROFILE_REFRESH -> listOf(profileRefresh)
            AndroidReconnectStrategy.RECONNECT_CLEAN_RESTART -> listOf(primary)
            else -> listOf(primary)
        }
        // The preference is applied after the strategy, so it can narrow the strategy's list or,
        // for WS_ONLY, replace it.
        return when (transportPreference) {
            // This filters rather than replaces: the fallback strategy shrinks to [primary], and
            // the profile-refresh path is kept because it is also Reality.
            TRANSPORT_PREFERENCE_REALITY_ONLY -> candidates.filter { it.transportVariant == AndroidTransportVariant.VLESS_REALITY }
            // The strategy is ignored here, so even RECONNECT_WITH_PROFILE_REFRESH yields only the
            // WebSocket path, which asks for no profile refresh or clean restart.
            TRANSPORT_PREFERENCE_WS_ONLY -> listOf(fallback)
            else -> candidates
        }
    }

    fun selectCandidate(context: AndroidCandidateSelectionContext): AndroidCandidateSelectionResult {
        val available = context.availableCandidates
        if (available.isEmpty()) {
            return AndroidCandidateSelectionResult(
                selectedCandidate = null,
                avoidedCandidateIds = emptyList(),
                selectionReason = "no_available_candidates",
            )
        }
        // With a single candidate, penalties are never consulted: a recently failed sole candidate
        // is still returned, and avoidedCandidateIds stays empty.
        if (available.size == 1) {
            return AndroidCandidateSelectionResult(
                selectedCandidate = available.first(),
                avoidedCandidateIds = emptyList(),
                selectionReason = "single_available_candidate",
            )
        }

        val recentFailedIds = context.recentFailedCandidateIds.toSet()
        val performancePenaltyIds = (
            context.performancePenaltyCandidateIds +
                context.unstableCandidateIds
            ).toSet()
        // This is the union of the failed, performance-penalty and unstable IDs; duplicates across
        // the lists collapse in the set.
        val avoided = recentFailedIds + performancePenaltyIds
        // filterNot keeps the order of available, so nonFailed.first() below is the earliest
        // candidate that is not avoided.
        val nonFailed = available.filterNot { it.candidateId in avoided }

        if (nonFailed.isNotEmpty()) {
            // The last success wins only if it is not avoided. For example, with [reality, ws],
            // reality recently failed and reality as last success, preferred is null and ws is
            // chosen below.
            val preferred = context.lastSuccessfulCandidateId
                ?.let { lastId -> nonFailed.firstOrNull { it.candidateId == lastId } }
            if (preferred != null) {
                return AndroidCandidateSelectionResult(
                    selectedCandidate = preferred,
                    avoidedCandidateIds = available.filter { it.candidateId in avoided }.map {
                        it.candidateId
                    },
                    selectionReason = "previous_successful_candidate_preferred",
                )
            }

            return AndroidCandidateSelectionResult(
                selectedCandidate = nonFailed.first(),
                avoidedCandidateIds = available.filter { it.candidateId in avoided }.map { it.candidateId },
                selectionReason = if (
                    avoided.isEmpty()
                ) {
                    "deterministic_primary_candidate_selected"
                } else {
                    "performance_aware_candidate_selected"
                },
            )
        }

        // Every candidate is avoided, so the first is used anyway and all the others are reported
        // as avoided. For [reality, ws], reality is returned with avoided [ws].
        return AndroidCandidateSelectionResult(
            selectedCandidate = available.first(),
            avoidedCandidateIds = available.drop(1).map { it.candidateId },
            selectionReason = "all_candidates_recently_failed_fallback_to_first",
        )
    }
}
