/*
 * Drives the transport policy objects and helpers as pure functions: given inputs, each test
 * asserts the decision, list or text that comes back. The covered rules are connect and reconnect
 * strategy choice, candidate lists and candidate selection, transport fallback decisions, and
 * per-kind performance penalty lists. Also covered are failure classification, sanitising of
 * diagnostic text, presentation mapping, region locking and refusal, and the connect failure
 * streak. No Android runtime is involved, and the only state shared between tests is the fallback
 * candidate list read from the policy.
 */
package tech.elrerex.android.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.elrerex.android.connect.ConnectFailureStreak
import tech.elrerex.android.connect.RegionAccess
import tech.elrerex.android.connect.RegionRefusal
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode as Code
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureTaxonomy
import tech.elrerex.android.transport.diagnostics.DiagnosticFailureText
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.AndroidTransportVariant.VLESS_REALITY
import tech.elrerex.android.transport.model.AndroidTransportVariant.VLESS_WS
import tech.elrerex.android.transport.model.TransportFailureSummary
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.policy.AndroidAdaptiveConnectPolicy
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionContext
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionPolicy
import tech.elrerex.android.transport.policy.AndroidConnectAttemptStrategy
import tech.elrerex.android.transport.policy.AndroidConnectDecisionContext
import tech.elrerex.android.transport.policy.AndroidPerformanceSignalPolicy
import tech.elrerex.android.transport.policy.AndroidReconnectDecisionContext
import tech.elrerex.android.transport.policy.AndroidReconnectPolicy
import tech.elrerex.android.transport.policy.AndroidReconnectStrategy as Strategy
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger as Trigger
import tech.elrerex.android.transport.policy.AndroidTransportFallbackDecisionContext
import tech.elrerex.android.transport.policy.AndroidTransportFallbackPolicy
import tech.elrerex.android.transport.presentation.AndroidTransportPresentationMapper

class TransportPolicyTest {
    private val fallbackList = AndroidCandidateSelectionPolicy.defaultCandidates(Strategy.RECONNECT_WITH_TRANSPORT_FALLBACK)
    private val realityId = fallbackList[0].candidateId
    private val wsId = fallbackList[1].candidateId

    @Test
    fun adaptiveConnectRanksReconnectThenRuntimeLossThenPostFail() {
        // Builds a decision context from the operation kind and the two flags and returns the
        // chosen strategy.
        fun pick(kind: TransportOperationKind, lost: Boolean, postFail: Boolean) = AndroidAdaptiveConnectPolicy.selectStrategy(
            AndroidConnectDecisionContext(kind, previousRuntimeLostAfterConnected = lost, isPostFailAttempt = postFail),
        )
        // RECONNECT outranks both flags; even with a lost runtime and a post-fail attempt, the
        // primary reconnect is chosen.
        assertEquals(AndroidConnectAttemptStrategy.RECONNECT_PRIMARY, pick(TransportOperationKind.RECONNECT, true, true))
        // For a CONNECT, a previous runtime loss outranks the post-fail flag and forces a clean
        // start.
        assertEquals(AndroidConnectAttemptStrategy.FORCED_CLEAN_START, pick(TransportOperationKind.CONNECT, true, true))
        // The post-fail clean retry applies only when there was no previous runtime loss.
        assertEquals(AndroidConnectAttemptStrategy.POST_FAIL_CLEAN_RETRY, pick(TransportOperationKind.CONNECT, false, true))
        assertEquals(AndroidConnectAttemptStrategy.PRIMARY, pick(TransportOperationKind.CONNECT, false, false))
    }

    @Test
    fun reconnectTriggerAndStrategyFollowTheLastFailure() {
        // An explicit trigger passed as the third argument wins over the classification from the
        // TIMEOUT code.
        assertEquals(Trigger.NETWORK_CHANGED, AndroidReconnectPolicy.classifyTrigger(Code.TIMEOUT, TransportTerminalResult.FAILED, Trigger.NETWORK_CHANGED))
        assertEquals(Trigger.RUNTIME_LOST_AFTER_CONNECTED, AndroidReconnectPolicy.classifyTrigger(Code.RUNTIME_LOST_AFTER_CONNECTED, TransportTerminalResult.FAILED))
        // Any other failure code on a FAILED result is classified as a post-fail retry entry.
        assertEquals(Trigger.POST_FAIL_RETRY_ENTRY, AndroidReconnectPolicy.classifyTrigger(Code.TIMEOUT, TransportTerminalResult.FAILED))
        // Without a failure code, a DISCONNECTED result is treated as a manual reconnect.
        assertEquals(Trigger.MANUAL_RECONNECT, AndroidReconnectPolicy.classifyTrigger(null, TransportTerminalResult.DISCONNECTED))

        fun strategy(trigger: Trigger, code: Code? = null, refresh: Boolean = false) =
            AndroidReconnectPolicy.selectStrategy(AndroidReconnectDecisionContext(trigger, code, refresh))
        // For a runtime loss, a pending profile refresh takes precedence over transport fallback.
        assertEquals(Strategy.RECONNECT_WITH_PROFILE_REFRESH, strategy(Trigger.RUNTIME_LOST_AFTER_CONNECTED, refresh = true))
        assertEquals(Strategy.RECONNECT_WITH_TRANSPORT_FALLBACK, strategy(Trigger.RUNTIME_LOST_AFTER_CONNECTED))
        assertEquals(Strategy.RECONNECT_CLEAN_RESTART, strategy(Trigger.NETWORK_CHANGED))
        // After a failure, the failure code decides: TIMEOUT switches transport, while a tunnel
        // start failure restarts clean on the same transport.
        assertEquals(Strategy.RECONNECT_WITH_TRANSPORT_FALLBACK, strategy(Trigger.POST_FAIL_RETRY_ENTRY, Code.TIMEOUT))
        assertEquals(Strategy.RECONNECT_CLEAN_RESTART, strategy(Trigger.POST_FAIL_RETRY_ENTRY, Code.TUNNEL_START_FAILED))
        assertEquals(Strategy.RECONNECT_SAME_PATH, strategy(Trigger.MANUAL_RECONNECT))
    }

    @Test
    fun transportFallbackListOffersBothVariantsAndThePreferenceNarrowsIt() {
        assertEquals(listOf(VLESS_REALITY, VLESS_WS), fallbackList.map { it.transportVariant })
        // Without a strategy, only the REALITY candidate is offered.
        assertEquals(listOf(VLESS_REALITY), AndroidCandidateSelectionPolicy.defaultCandidates(null).map { it.transportVariant })
        assertEquals(
            listOf(VLESS_REALITY),
            AndroidCandidateSelectionPolicy.defaultCandidates(Strategy.RECONNECT_WITH_TRANSPORT_FALLBACK, "reality_only").map { it.transportVariant },
        )
        // ws_only replaces the single default candidate with WebSocket.
        assertEquals(listOf(VLESS_WS), AndroidCandidateSelectionPolicy.defaultCandidates(null, "ws_only").map { it.transportVariant })
    }

    @Test
    fun candidateSelectionAvoidsPenalizedCandidatesAndPrefersTheLastSuccess() {
        // Every selection runs as a RECONNECT over the two-candidate fallback list; the arguments
        // only vary the penalty, unstable and last-success inputs.
        fun select(penalized: List<String> = emptyList(), unstable: List<String> = emptyList(), lastSuccess: String? = null) =
            AndroidCandidateSelectionPolicy.selectCandidate(
                AndroidCandidateSelectionContext(
                    operationKind = TransportOperationKind.RECONNECT,
                    performancePenaltyCandidateIds = penalized,
                    unstableCandidateIds = unstable,
                    lastSuccessfulCandidateId = lastSuccess,
                    availableCandidates = fallbackList,
                ),
            )
        select().let {
            assertEquals(realityId, it.selectedCandidate?.candidateId)
            assertEquals("deterministic_primary_candidate_selected", it.selectionReason)
        }
        // A penalised REALITY is skipped in favour of WebSocket and listed as avoided.
        select(penalized = listOf(realityId)).let {
            assertEquals(VLESS_WS, it.selectedCandidate?.transportVariant)
            assertEquals(listOf(realityId), it.avoidedCandidateIds)
        }
        // Instability outweighs a previous success: REALITY was the last success, but because it
        // is unstable WebSocket is chosen.
        assertEquals(VLESS_WS, select(unstable = listOf(realityId), lastSuccess = realityId).selectedCandidate?.transportVariant)
        // Without penalties, the last successful candidate is preferred, and the reason says so.
        assertEquals("previous_successful_candidate_preferred", select(lastSuccess = wsId).selectionReason)
        // When every candidate is penalised or unstable, the first one is used anyway, with a
        // reason naming that fallback.
        select(penalized = listOf(realityId), unstable = listOf(wsId)).let {
            assertEquals(realityId, it.selectedCandidate?.candidateId)
            assertEquals("all_candidates_recently_failed_fallback_to_first", it.selectionReason)
        }
    }

    @Test
    fun fallbackDecisionSwitchesToTheOtherVariantOfTheSameScope() {
        // Evaluates a fallback from the previous candidate over the two-candidate list, optionally
        // under a reconnect strategy.
        fun evaluate(reason: String?, previousId: String?, strategy: Strategy? = null) = AndroidTransportFallbackPolicy.evaluate(
            AndroidTransportFallbackDecisionContext(reason, previousId, availableCandidates = fallbackList, reconnectStrategy = strategy),
        )
        evaluate("TIMEOUT", realityId).let {
            assertTrue(it.shouldSwitchTransport)
            assertEquals(wsId, it.selectedCandidate?.candidateId)
            // The reason string is built as transport_fallback:<from>-><to>:<reason>, with the
            // variants and the failure reason in lower case.
            assertEquals("transport_fallback:vless_reality->vless_ws:timeout", it.decisionReason)
        }
        // With no failure reason, the fallback strategy alone triggers the switch, here from
        // WebSocket back to REALITY.
        assertEquals(realityId, evaluate(null, wsId, Strategy.RECONNECT_WITH_TRANSPORT_FALLBACK).selectedCandidate?.candidateId)
        // A preflight failure is not one that another transport would solve, so no fallback is
        // offered.
        assertEquals("transport_fallback_not_useful_for_current_context", evaluate("PREFLIGHT_FAILED", realityId).decisionReason)
        assertEquals("transport_fallback_requires_previous_candidate_context", evaluate("TIMEOUT", null).decisionReason)
        // The id ends in the same variant but has a different prefix, which puts it in another
        // scope; no switch is made, because fallback stays inside the previous candidate's scope.
        assertFalse(evaluate("TIMEOUT", "other-scope:vless_reality").shouldSwitchTransport)
    }

    @Test
    fun performanceSignalsKeepTheLastFiveDistinctCandidatesPerKind() {
        // Starts from a list that is already full at five entries.
        val state = AndroidTransportState(timeoutPenaltyCandidateIds = listOf("a", "b", "c", "d", "e"))
        // Adding a sixth id drops the oldest: a..e plus f becomes b..f.
        assertEquals(listOf("b", "c", "d", "e", "f"), AndroidPerformanceSignalPolicy.recordFailurePenalty(state, Code.TIMEOUT, "f").timeoutPenaltyCandidateIds)
        // An id that is already present leaves the list unchanged rather than moving it to the
        // end.
        assertEquals(listOf("a", "b", "c", "d", "e"), AndroidPerformanceSignalPolicy.recordFailurePenalty(state, Code.TIMEOUT, "a").timeoutPenaltyCandidateIds)
        // A runtime loss is recorded in the unstable list, and the timeout list is left as it was.
        AndroidPerformanceSignalPolicy.recordFailurePenalty(state, Code.RUNTIME_LOST_AFTER_CONNECTED, "x").let {
            assertEquals(listOf("x"), it.unstableCandidateIds)
            assertEquals(state.timeoutPenaltyCandidateIds, it.timeoutPenaltyCandidateIds)
        }
        // A failure kind without a penalty list, or a missing candidate id, returns the same
        // result as an unchanged snapshot.
        assertEquals(AndroidPerformanceSignalPolicy.snapshot(state), AndroidPerformanceSignalPolicy.recordFailurePenalty(state, Code.PREFLIGHT_FAILED, "x"))
        assertEquals(AndroidPerformanceSignalPolicy.snapshot(state), AndroidPerformanceSignalPolicy.recordFailurePenalty(state, Code.TIMEOUT, null))
    }

    @Test
    fun failureTaxonomyClassifiesRawTextUnlessACodeIsGiven() {
        // Classifies raw text alone and returns only the reason code.
        fun code(raw: String) = AndroidTransportFailureTaxonomy.toFailureSummary(raw).classifiedReasonCode
        assertEquals("TIMEOUT", code("runtime_start_timeout"))
        assertEquals("RUNTIME_LOST_AFTER_CONNECTED", code("runtime_refresh_detected_service_not_running"))
        assertEquals("TUNNEL_VERIFICATION_FAILED", code("self_check_failed: no traffic"))
        assertEquals("TUNNEL_START_FAILED", code("runtime_start_failed"))
        assertEquals("PREFLIGHT_FAILED", code("launch_config_missing"))
        assertEquals("UNKNOWN", code("runtime_facts_indeterminate"))
        // An explicit code overrides the classification of the raw text; the raw text is kept, and
        // the third argument becomes the friendly message.
        AndroidTransportFailureTaxonomy.toFailureSummary("stale_operation_watchdog", Code.TUNNEL_START_FAILED, "Service exited").let {
            assertEquals("TUNNEL_START_FAILED", it.classifiedReasonCode)
            assertEquals("stale_operation_watchdog", it.rawMessage)
            assertEquals("Service exited", it.friendlyMessage)
        }
    }

    @Test
    fun diagnosticFailureTextMasksIdentifiersAndKeepsOnlyTheNetworkClass() {
        // The input mixes an IP and port, an e-mail, a UUID, a URL and a long token, with a
        // newline and a tab before the trailing word.
        val text = DiagnosticFailureText.sanitize(
            "dial tcp 203.0.113.7:443 for bob@example.com id 123e4567-e89b-12d3-a456-426614174000 via https://x.test/p?k=v " +
                "key AbCdEfGhIjKlMnOpQrStUvWxYz012345\n\ttimeout",
        )!!
        // None of the identifying parts, and no newline, may survive; the message names the part
        // that leaked.
        listOf("203.0.113.7", "bob@", "123e4567", "x.test", "AbCdEf", "\n").forEach { assertFalse(it, text.contains(it)) }
        assertTrue(text.endsWith("timeout"))
        // Long input is cut to exactly MAX_LENGTH characters.
        assertEquals(DiagnosticFailureText.MAX_LENGTH, DiagnosticFailureText.sanitize("x ".repeat(1000))!!.length)
        // Blank text sanitises to null, not to an empty string.
        assertNull(DiagnosticFailureText.sanitize(" "))
        // For the wifi and cell inputs, only the part before the colon is returned; the address or
        // network code after it is dropped.
        assertEquals("wifi", DiagnosticFailureText.networkClassOf("wifi:192.168.1.1"))
        assertEquals("cell", DiagnosticFailureText.networkClassOf("cell:26201"))
        assertNull(DiagnosticFailureText.networkClassOf("unknown"))
    }

    @Test
    fun presentationNamesThePhaseAndTheFailure() {
        val failed = AndroidTransportPresentationMapper.map(
            AndroidTransportState(
                phase = TransportPhase.FAILED,
                lastFailure = TransportFailureSummary(friendlyMessage = "Lost"),
                lastFailedTransport = VLESS_WS,
                lastTransportFallbackReason = "r",
            ),
        )
        assertEquals("FAILED", failed.title)
        // The detail joins the friendly message, the failed transport and the fallback reason with
        // " | ".
        assertEquals("Lost | failed=VLESS_WS | fallback=r", failed.detail)
        // A failed session may connect again and has nothing to disconnect; a connected one is the
        // reverse.
        assertTrue(failed.canConnect && !failed.canDisconnect)
        val connected = AndroidTransportPresentationMapper.map(AndroidTransportState(phase = TransportPhase.CONNECTED, lastSelectedTransport = VLESS_REALITY))
        // The connected detail names the last selected transport.
        assertEquals("Transport is connected | transport=VLESS_REALITY", connected.detail)
        assertTrue(!connected.canConnect && connected.canDisconnect)
        assertEquals("Preparing the transport operation", AndroidTransportPresentationMapper.map(AndroidTransportState(phase = TransportPhase.PREPARING)).detail)
    }

    @Test
    fun regionHelpersLockRefuseAndPickAlternatives() {
        val keys = listOf("DE", "nl", "US")
        // The allowed list is matched ignoring case and surrounding spaces, so " de " allows DE.
        // Keys that no entry allows are locked, which here leaves only nl.
        val locked = RegionAccess.lockedKeys(keys, listOf(" de ", "US"))
        assertEquals(setOf("nl"), locked)
        // A null allowed list locks nothing.
        assertEquals(emptySet<String>(), RegionAccess.lockedKeys(keys, null))
        assertEquals(listOf("DE", "US"), RegionAccess.usableKeys(keys, locked))
        // The picker keeps usable keys in their order and puts locked ones last.
        assertEquals(listOf("DE", "US", "nl"), RegionAccess.pickerOrder(keys, locked))

        // A 403 matches either through the error code or through the message text, read
        // case-insensitively.
        assertTrue(RegionRefusal.matches(403, RegionRefusal.ERROR_CODE, null))
        assertTrue(RegionRefusal.matches(403, null, "Region is not allowed for plan"))
        // Any status other than 403 never matches, even with the code and the text both present.
        assertFalse(RegionRefusal.matches(401, RegionRefusal.ERROR_CODE, "region is not allowed"))
        // The current region is skipped ignoring case, so de is passed over for DE, and null comes
        // back when nothing else is left.
        assertEquals("US", RegionRefusal.pickAlternative(listOf("de", "US"), "DE"))
        assertNull(RegionRefusal.pickAlternative(listOf("de"), "DE"))
    }

    @Test
    fun failureStreakTripsOnThreeFailuresOfOneRegionWithinTheWindow() {
        // Failures at 0, 4, 11 and 12 minutes trip on the fourth. The failure at 0 has left the
        // window by 11, while the one at 4 still counts at 12, so the window lasts at least eight
        // minutes and less than eleven.
        val minute = 60_000L
        val streak = ConnectFailureStreak()
        assertFalse(streak.recordFailure("de", 0))
        // Regions are compared ignoring case, so DE continues the de count.
        assertFalse(streak.recordFailure("DE", 4 * minute))
        assertFalse(streak.recordFailure("de", 11 * minute)) // the first failure has left the window
        assertTrue(streak.recordFailure("de", 12 * minute))
        assertFalse(streak.recordFailure("de", 13 * minute)) // a trip starts a new count
        assertFalse(streak.recordFailure("nl", 13 * minute))
        assertFalse(streak.recordFailure("de", 13 * minute)) // switching region dropped the earlier ones
        // Cancellations never count toward a streak, while TIMEOUT and an unknown code both do.
        assertFalse(ConnectFailureStreak.countsTowardStreak("CANCELLED"))
        assertTrue(ConnectFailureStreak.countsTowardStreak("TIMEOUT"))
        assertTrue(ConnectFailureStreak.countsTowardStreak(null))
    }
}
