/*
 * Coordinates the Android VPN transport lifecycle: connect, reconnect, cancel, and reconciling
 * state with what the runtime reports, all recorded in one shared TransportStateStore. Connect and
 * reconnect run inside the attempt runner. Each picks a strategy and candidate path from the
 * policy objects, writes a new operation with fresh IDs into the state, and arms a stale-operation
 * watchdog. It may then issue a backend profile, start or restart the runtime adapter, poll
 * runtime facts until they settle, and apply the outcome as CONNECTED or FAILED. Runtime callbacks
 * and refresh paths act only when they match the active checkpoint, supervision session or phase;
 * otherwise they are logged as ignored. Long flows re-check that their operation is still the
 * active one after each suspension, and most state changes are followed by a diagnostics snapshot
 * and, when a gateway is present, a backend diagnostic event.
 */
package tech.elrerex.android.transport.orchestrator

import android.content.Intent
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.elrerex.android.backend.BackendApiException
import tech.elrerex.android.backend.BackendIssuedProfile
import tech.elrerex.android.backend.BackendProfileAccess
import tech.elrerex.android.backend.ProfileRequestTrace
import tech.elrerex.android.backend.TRANSPORT_PREFERENCE_AUTO
import tech.elrerex.android.connect.RegionRefusal
import tech.elrerex.android.transport.diagnostics.AndroidConnectDiagnosticsSnapshot
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsBuilder
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsHistory
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureTaxonomy
import tech.elrerex.android.transport.diagnostics.DiagnosticFailureText
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportCancellationTrigger
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperation
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.policy.AndroidAdaptiveConnectPolicy
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionContext
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionPolicy
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionResult
import tech.elrerex.android.transport.policy.AndroidConnectCandidatePath
import tech.elrerex.android.transport.policy.AndroidConnectDecisionContext
import tech.elrerex.android.transport.policy.AndroidPerformanceSignalPolicy
import tech.elrerex.android.transport.policy.AndroidReconnectDecisionContext
import tech.elrerex.android.transport.policy.AndroidReconnectPolicy
import tech.elrerex.android.transport.policy.AndroidReconnectStrategy
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger
import tech.elrerex.android.transport.policy.AndroidTransportFallbackDecision
import tech.elrerex.android.transport.policy.AndroidTransportFallbackDecisionContext
import tech.elrerex.android.transport.policy.AndroidTransportFallbackPolicy
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.runtime.network.NetworkChangeEventBus
import tech.elrerex.android.transport.state.TransportStateStore

/**
 * Constructing the orchestrator at once launches a network-change collector on orchestratorScope,
 * so the scope must be live before any call. The default scope uses a SupervisorJob, so a failing
 * watchdog or diagnostic coroutine does not cancel its siblings. nowEpochMs and
 * transportPreference are invoked at each use rather than captured, so the clock and the
 * preference can change between attempts. A null backendProfileGateway skips profile issuance and
 * every backend diagnostic post.
 */
class DefaultAndroidTransportOrchestrator(
    internal val stateStore: TransportStateStore,
    internal val runtimeAdapter: AndroidRuntimeAdapter,
    private val diagnosticsBuilder: AndroidTransportDiagnosticsBuilder,
    private val diagnosticsHistory: AndroidTransportDiagnosticsHistory,
    private val backendProfileGateway: BackendProfileAccess? = null,
    private val orchestratorScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val staleOperationTimeoutMs: Long = STALE_OPERATION_TIMEOUT_MS,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val transportPreference: () -> String = { TRANSPORT_PREFERENCE_AUTO },
) : AndroidTransportOrchestrator {
    // Connect and reconnect bodies go through run, while disconnect, logout and the watchdog go
    // through stop. isRunning is consulted so that reconciliation and markRuntimeConnected back
    // off while an attempt is in flight.
    private val attemptRunner = ConnectAttemptRunner()

    private companion object {
        // 130 polls at 150 ms give a main wait of up to 19,500 ms. The grace window adds at most 3
        // × 300 = 900 ms, so one resolution wait ends within about 20.4 s, below the 45 s stale
        // timeout.
        const val CONNECT_RUNTIME_WAIT_ATTEMPTS = 130
        const val CONNECT_RUNTIME_WAIT_INTERVAL_MS = 150L
        // Used by shouldInvalidateConnectedStateAfterRefresh: two rechecks 250 ms apart, so a
        // CONNECTED state survives up to about 500 ms of runtime facts that look stopped.
        const val CONNECTED_REFRESH_RECHECK_ATTEMPTS = 2
        const val CONNECTED_REFRESH_RECHECK_DELAY_MS = 250L
        // The pause between stopping and restarting the runtime during recovery. It is also
        // subtracted from the retry budget, so the budget reflects the time left after the pause.
        const val CONNECT_RUNTIME_RECOVERY_RESTART_DELAY_MS = 600L
        const val CONNECT_RUNTIME_GRACE_ATTEMPTS = 3
        const val CONNECT_RUNTIME_GRACE_INTERVAL_MS = 300L
        // Recovery is skipped when the computed retry budget falls below 1,500 ms, because a
        // shorter wait would rarely let the restarted runtime settle before the watchdog deadline.
        const val MIN_RECOVERY_RETRY_WAIT_MS = 1500L
        // Reserve kept between the end of a recovery retry and the stale-operation deadline, so
        // the retry's own wait ends before the watchdog fires.
        const val RECOVERY_RETRY_MARGIN_MS = 1000L
        // Default age after which an active operation counts as stale. It is used both by the
        // watchdog coroutine and by recoverStaleOperationIfNeeded at the start of the next connect
        // or reconnect.
        const val STALE_OPERATION_TIMEOUT_MS = 45_000L

        // Matched as substrings against the lowercased raw error, so each entry must be lowercase.
        // Because matching is by substring, a broad marker such as "timeout" already matches any
        // error containing it, for example "runtime_start_timeout". The exclusions in
        // isRetryableRuntimeStartFailure are tested first and take precedence over these markers.
        val RETRYABLE_RUNTIME_START_ERROR_MARKERS = listOf(
            "runtime_start_timeout",
            "runtime_start_failed",
            "service_start_failed",
            "self_check_failed",
            "selfcheck",
            "timed out",
            "timeout",
            "context canceled",
            "temporarily unavailable",
        )
    }

    // The subscription starts during construction, so network events can reach the orchestrator
    // before the first connect call.
    init {
        subscribeToNetworkChanges()
    }

    // The collector lives as long as orchestratorScope. onEach hands each event to
    // handleNetworkChange in arrival order, and the empty collect() only drives the flow.
    private fun subscribeToNetworkChanges() {
        orchestratorScope.launch {
            NetworkChangeEventBus.events
                .onEach { handleNetworkChange(it) }
                .collect()
        }
    }

    // Availability loss matters only while CONNECTED: it parks the session in RETRYING under the
    // marker trigger "waiting_for_network". Restoration acts only when the state is still parked
    // under that exact marker, and then starts a NETWORK_CHANGED reconnect. canStartNewOperation
    // checks the same marker string to allow a reconnect from RETRYING, so the three places must
    // agree on it.
    internal suspend fun handleNetworkAvailabilityChange(available: Boolean) {
        val phase = stateStore.state.value.phase
        if (!available) {
            // Losing the network while PREPARING, CONNECTING, RETRYING, FAILED or IDLE changes
            // nothing here; an in-flight attempt keeps running and settles through its own checks.
            if (phase != TransportPhase.CONNECTED) {
                return
            }
            val operation = stateStore.state.value.activeOperation
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "network_availability_lost",
                    operationId = operation?.operationId,
                ),
            )
            // Park the connection until the network comes back instead of failing it.
            stateStore.update { current ->
                current.copy(
                    phase = TransportPhase.RETRYING,
                    lastReconnectTrigger = "waiting_for_network",
                    lastReconnectStrategy = "network_availability_wait",
                )
            }
            // Tells the runtime side that the session is waiting for the network. No runtime stop
            // is requested, so the tunnel process is left for a later reconnect to restart.
            runtimeAdapter.signalNetworkWaiting()
            recordDiagnostics()
            return
        }

        // A restore event while CONNECTED, IDLE or in a connecting phase is ignored; no reconnect
        // is forced.
        if (phase != TransportPhase.RETRYING) {
            return
        }
        val reconnectTrigger = stateStore.state.value.lastReconnectTrigger
        // A RETRYING phase written by reconnectOwned carries the lowercased trigger enum name
        // instead of this marker. So only the parking done above leads to a reconnect here, and a
        // restore does not disturb an ordinary reconnect in progress.
        if (reconnectTrigger != "waiting_for_network") {
            return
        }
        val operation = stateStore.state.value.activeOperation
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "network_availability_restored",
                operationId = operation?.operationId,
            ),
        )
        // Runs through reconnect and therefore through the attempt runner. canStartNewOperation
        // lets it proceed from RETRYING because lastReconnectTrigger still reads
        // "waiting_for_network". The NETWORK_CHANGED trigger makes reconnectOwned skip profile
        // issuance and flag the restart as network-changed.
        reconnect(AndroidReconnectTrigger.NETWORK_CHANGED)
    }

    // Builds a bounded, de-duplicated history of transport labels. For example, with
    // lastSuccessfulTransport A and selected B, the label is "A -> B". If that label is already
    // present, distinct keeps the earlier copy, so the list neither grows nor reorders.
    // takeLast(6) then keeps only the newest six distinct labels.
    private fun appendTransportSwitchHistory(
        state: AndroidTransportState,
        selectedTransport: AndroidTransportVariant?,
    ): List<String> {
        // No selected candidate means nothing to record; the existing history is returned
        // unchanged.
        if (selectedTransport == null) {
            return state.transportSwitchHistory
        }
        // The last successful transport is preferred over the current one, so a failed attempt on
        // another variant does not become the "from" side of the label.
        val previousTransport = state.lastSuccessfulTransport ?: state.currentTransport
        val label = when {
            previousTransport == null -> selectedTransport.name
            previousTransport == selectedTransport -> selectedTransport.name
            else -> "${previousTransport.name} -> ${selectedTransport.name}"
        }
        return (state.transportSwitchHistory + label)
            .distinct()
            .takeLast(6)
    }

    // Computes the candidate list once and feeds it to both the fallback policy and the base
    // selection. When the fallback decides to switch and names a candidate, that candidate
    // overrides the base choice and the fallback reason becomes the selection reason. The fallback
    // decision is returned alongside, so the caller can record the switch and its reason.
    private fun resolveReconnectSelection(
        reconnectStrategy: AndroidReconnectStrategy,
        reconnectTrigger: AndroidReconnectTrigger,
    ): Pair<AndroidCandidateSelectionResult, AndroidTransportFallbackDecision> {
        val snapshot = stateStore.state.value
        val availableCandidates =
            AndroidCandidateSelectionPolicy.defaultCandidates(reconnectStrategy, transportPreference())
        // The previous failure is described by its classified reason code when present, falling
        // back to the classified reason text.
        val fallbackDecision = AndroidTransportFallbackPolicy.evaluate(
            AndroidTransportFallbackDecisionContext(
                previousFailureReason = snapshot.lastFailure?.classifiedReasonCode
                    ?: snapshot.lastFailure?.classifiedReason,
                previousCandidateId = snapshot.lastSelectedCandidateId,
                previousTransport = snapshot.lastSelectedTransport,
                availableCandidates = availableCandidates,
                reconnectStrategy = reconnectStrategy,
            ),
        )
        // androidCandidateSelectionContext recomputes a reconnect strategy from the trigger and
        // current state. Passing availableCandidates here means defaultCandidates is not evaluated
        // a second time for this selection.
        val baseSelection = AndroidCandidateSelectionPolicy.selectCandidate(
            androidCandidateSelectionContext(
                operationKind = TransportOperationKind.RECONNECT,
                reconnectTrigger = reconnectTrigger,
                availableCandidates = availableCandidates,
            ),
        )
        val selectedCandidate = fallbackDecision.selectedCandidate
        return if (fallbackDecision.shouldSwitchTransport && selectedCandidate != null) {
            AndroidCandidateSelectionResult(
                selectedCandidate = selectedCandidate,
                avoidedCandidateIds = baseSelection.avoidedCandidateIds.filterNot {
                    // The chosen fallback candidate is removed from the avoided list, so the
                    // result never both selects and avoids the same ID.
                    it == selectedCandidate.candidateId
                },
                selectionReason = fallbackDecision.decisionReason,
            ) to fallbackDecision
        } else {
            baseSelection to fallbackDecision
        }
    }

    // The whole connect body runs inside attemptRunner.run. Cancellation from disconnect, logout
    // or the watchdog goes through the same runner's stop.
    override suspend fun connect(requestedRegionCode: String?) {
        attemptRunner.run {
            connectOwned(requestedRegionCode = requestedRegionCode)
        }
    }


    // The order matters. recoverStaleOperationIfNeeded first releases an expired or failed
    // operation, and prepareRecoveryBaselineIfNeeded turns FAILED into IDLE with penalties
    // applied. Only then does canStartNewOperation judge the phase, so a leftover operation or
    // failure does not block the new attempt.
    private suspend fun connectOwned(requestedRegionCode: String?) {
        recoverStaleOperationIfNeeded()
        prepareRecoveryBaselineIfNeeded()
        if (!canStartNewOperation(TransportOperationKind.CONNECT)) {
            return
        }

        // Taken after the baseline step: the phase may now be IDLE, but lastFailure and
        // lastTerminalResult survive, so the adaptive policy still sees the previous failure.
        // valueOf requires classifiedReasonCode to be an exact AndroidTransportFailureReasonCode
        // name and throws otherwise.
        val currentStateBeforeStart = stateStore.state.value
        val reconnectStrategy = AndroidAdaptiveConnectPolicy.selectStrategy(
            AndroidConnectDecisionContext(
                operationKind = TransportOperationKind.CONNECT,
                previousFailureReasonCode = currentStateBeforeStart.lastFailure?.classifiedReasonCode
                    ?.let(AndroidTransportFailureReasonCode::valueOf),
                previousRuntimeLostAfterConnected = currentStateBeforeStart.lastFailure?.classifiedReasonCode == "RUNTIME_LOST_AFTER_CONNECTED",
                currentRuntimeState = currentStateBeforeStart.runtimeState,
                isPostFailAttempt = currentStateBeforeStart.lastTerminalResult == TransportTerminalResult.FAILED,
            ),
        )
        // With a null trigger, the selection context carries no reconnect strategy, and
        // defaultCandidates is called with a null strategy and the current transport preference.
        val candidateSelection = AndroidCandidateSelectionPolicy.selectCandidate(
            androidCandidateSelectionContext(
                operationKind = TransportOperationKind.CONNECT,
                reconnectTrigger = null,
            ),
        )
        // The operation ID tags lifecycle events and is what ensureOperationCurrent and the
        // watchdog compare against. The separate checkpoint ID is what markRuntimeConnected
        // callbacks must match.
        val operation = TransportOperation(
            operationId = UUID.randomUUID().toString(),
            kind = TransportOperationKind.CONNECT,
        )
        val selectedCheckpointId = UUID.randomUUID().toString()
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "connect_requested",
                operationId = operation.operationId,
            ),
        )
        // Resets per-attempt timings, backend profile fields and supervision before any
        // suspension. lastFailure is cleared here, after the strategy above has already consumed
        // it. lastTerminalResult is left as is until the CONNECTING step.
        stateStore.update {
            it.copy(
                phase = TransportPhase.PREPARING,
                activeOperation = operation,
                activeOperationCheckpointId = selectedCheckpointId,
                activeOperationStartedAtEpochMs = nowEpochMs(),
                activeOperationConnectingStartedAtEpochMs = null,
                lastConnectPreparingDurationMs = null,
                lastConnectConnectingDurationMs = null,
                preparationTimings = emptyMap(),
                lastFailure = null,
                lastStrategy = reconnectStrategy.name.lowercase(),
                lastReconnectTrigger = null,
                lastReconnectStrategy = null,
                lastSelectedCandidateId = candidateSelection.selectedCandidate?.candidateId,
                lastSelectedTransport = candidateSelection.selectedCandidate?.transportVariant,
                lastSelectionReason = candidateSelection.selectionReason,
                lastAvoidedCandidateIds = candidateSelection.avoidedCandidateIds,
                lastTransportFallbackReason = null,
                transportSwitchHistory = appendTransportSwitchHistory(
                    it,
                    candidateSelection.selectedCandidate?.transportVariant,
                ),
                lastTransportSwitch = null,
                backendProfileDeviceId = null,
                backendProfileRegionCode = null,
                supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                supervisionSessionId = null,
            )
        }
        // Lowercased variant name used in the lifecycle event name, with "unknown" when no
        // candidate was selected.
        val selectedTransportVariantLabel = candidateSelection.selectedCandidate?.transportVariant
            ?.name
            ?.lowercase()
            ?: "unknown"
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "transport_variant_selected_$selectedTransportVariantLabel",
                operationId = operation.operationId,
            ),
        )
        // Armed before profile issuance, so the time spent obtaining a profile counts against the
        // 45 s stale timeout.
        scheduleStaleOperationWatchdog(operation.operationId)
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_start_requested",
                operationId = operation.operationId,
            ),
        )
        // Only connect_attempt events carry requestedRegionCode; emitBackendDiagnosticEvent sends
        // profile region and host for every other event type.
        emitBackendDiagnosticEvent(
            eventType = "connect_attempt",
            transportVariant = candidateSelection.selectedCandidate?.transportVariant,
            requestedRegionCode = requestedRegionCode,
        )
        // Profile issuance and the runtime start use VLESS_REALITY when no candidate was selected.
        // The state's currentTransport still records the candidate's variant, which is null in
        // that case.
        val selectedTransportVariant = candidateSelection.selectedCandidate?.transportVariant
            ?: AndroidTransportVariant.VLESS_REALITY
        // A false result means the profile step has already written FAILED, recorded diagnostics
        // and posted a failure event, so the connect just returns.
        if (!maybeIssueBackendProfile(
                operation = operation,
                transportVariant = selectedTransportVariant,
                requestedRegionCode = requestedRegionCode,
            )
        ) {
            return
        }
        // A cancel or watchdog that replaced activeOperation during the profile request makes this
        // throw CancellationException, so the runtime is never started for an abandoned operation.
        ensureOperationCurrent(operation)
        // Stamping the connecting start here lets the success path split the total time. For
        // example, start 10,000 and connecting 12,500 give 2,500 ms of preparing.
        // lastTerminalResult returns to NONE only at this point.
        stateStore.update {
            it.copy(
                phase = TransportPhase.CONNECTING,
                activeOperationConnectingStartedAtEpochMs = nowEpochMs(),
                runtimeState = AndroidRuntimeStateSummary.STARTING,
                lastFailure = null,
                currentTransport = candidateSelection.selectedCandidate?.transportVariant,
                lastTransportFallbackReason = null,
                lastTerminalResult = TransportTerminalResult.NONE,
            )
        }
        // The facts returned by startRuntime are only the starting point;
        // resolveConnectRuntimeFacts polls until they settle or time out.
        val runtimeFactsAfterStart = runtimeAdapter.startRuntime(transportVariant = selectedTransportVariant)
        val effectiveRuntimeFactsAfterStart = resolveConnectRuntimeFacts(
            operation = operation,
            transportVariant = selectedTransportVariant,
            initialFacts = runtimeFactsAfterStart,
            source = "connect_flow",
        )
        // Turns the final facts into CONNECTED or FAILED and clears the active operation. It
        // re-checks that the operation is still current before writing.
        applyConnectRuntimeFacts(
            operation = operation,
            runtimeFacts = effectiveRuntimeFactsAfterStart,
            source = "connect_flow",
        )
        recordDiagnostics()
    }

    // Runs inside attemptRunner.run like connect, so stop requests from disconnect or the watchdog
    // apply to it too.
    override suspend fun reconnect(
        explicitTrigger: AndroidReconnectTrigger?,
        requestedRegionCode: String?,
    ) {
        attemptRunner.run {
            reconnectOwned(
                explicitTrigger = explicitTrigger,
                requestedRegionCode = requestedRegionCode,
            )
        }
    }


    // Reconnect flow: picks a strategy, records the operation, restarts the runtime and
    // applies the resulting runtime facts.
    private suspend fun reconnectOwned(explicitTrigger: AndroidReconnectTrigger?, requestedRegionCode: String?) {
        // Same prelude as connectOwned: release stale or failed operations and normalize FAILED
        // before the overlap check. From CONNECTED a reconnect is allowed, and from RETRYING only
        // when parked for the network.
        recoverStaleOperationIfNeeded()
        prepareRecoveryBaselineIfNeeded()
        if (!canStartNewOperation(TransportOperationKind.RECONNECT)) return

        val before = stateStore.state.value
        // Parsed once and reused for trigger classification and strategy choice; valueOf throws if
        // the stored code is not an exact enum name.
        val lastFailureCode = before.lastFailure?.classifiedReasonCode?.let(AndroidTransportFailureReasonCode::valueOf)
        val trigger = AndroidReconnectPolicy.classifyTrigger(lastFailureCode, before.lastTerminalResult, explicitTrigger)
        // A profile refresh is requested only when the last failure was VALIDATION_FAILED.
        val strategy = AndroidReconnectPolicy.selectStrategy(
            AndroidReconnectDecisionContext(
                trigger = trigger,
                previousFailureReasonCode = lastFailureCode,
                profileRefreshRequired = lastFailureCode == AndroidTransportFailureReasonCode.VALIDATION_FAILED,
                currentRuntimeState = before.runtimeState
            )
        )
        // Selection and fallback come from the same snapshot as the strategy, read before the
        // state is rewritten below.
        val (selection, fallback) = resolveReconnectSelection(strategy, trigger)
        val operation = TransportOperation(
            operationId = UUID.randomUUID().toString(),
            kind = TransportOperationKind.RECONNECT,
        )
        // Each reconnect gets a fresh checkpoint ID.
        val checkpointId = UUID.randomUUID().toString()
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "reconnect_requested",
                operationId = operation.operationId
            )
        )
        // Inside copy, it still holds the previous selection. lastTransportSwitch therefore
        // compares the old lastSelectedTransport with the fallback target, before the new
        // selection replaces it in the same copy. Unlike connect, lastTerminalResult is reset to
        // NONE immediately.
        stateStore.update {
            it.copy(
                phase = TransportPhase.RETRYING,
                activeOperation = operation,
                activeOperationCheckpointId = checkpointId,
                activeOperationStartedAtEpochMs = nowEpochMs(),
                activeOperationConnectingStartedAtEpochMs = null,
                lastFailure = null,
                lastTerminalResult = TransportTerminalResult.NONE,
                preparationTimings = emptyMap(),
                lastStrategy = strategy.name.lowercase(),
                lastReconnectTrigger = trigger.name.lowercase(),
                lastReconnectStrategy = strategy.name.lowercase(),
                lastSelectedCandidateId = selection.selectedCandidate?.candidateId,
                lastSelectedTransport = selection.selectedCandidate?.transportVariant,
                lastSelectionReason = selection.selectionReason,
                lastAvoidedCandidateIds = selection.avoidedCandidateIds,
                // A switch is recorded only when the fallback targets a different transport.
                lastTransportSwitch = fallback.selectedCandidate?.transportVariant
                    ?.takeIf { target -> target != it.lastSelectedTransport }
                    ?.let { target ->
                        (it.lastSelectedTransport?.name ?: "unknown") + " -> " + target.name
                    }
                    ?: it.lastTransportSwitch,
                lastTransportFallbackReason = fallback.decisionReason.takeIf { fallback.shouldSwitchTransport },
                transportSwitchHistory = appendTransportSwitchHistory(it, selection.selectedCandidate?.transportVariant),
                supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                supervisionSessionId = null,
            )
        }
        // The fallback lifecycle event is keyed on the strategy and names the final selection's
        // variant, which after resolveReconnectSelection is the fallback candidate when a switch
        // happened.
        if (strategy == AndroidReconnectStrategy.RECONNECT_WITH_TRANSPORT_FALLBACK) {
            val targetTransport =
                selection.selectedCandidate?.transportVariant?.name?.lowercase() ?: "unknown"
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "transport_variant_fallback_" + targetTransport,
                    operationId = operation.operationId
                )
            )
        }
        // Armed after the state write, so the watchdog compares against this reconnect's operation
        // ID.
        scheduleStaleOperationWatchdog(operation.operationId)
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "reconnect_runtime_restart_requested",
                operationId = operation.operationId
            )
        )
        // Reconnect events carry profile region and host from the state, not a requested region.
        emitBackendDiagnosticEvent(
            eventType = "reconnect_started",
            transportVariant = selection.selectedCandidate?.transportVariant
        )

        // On a network change no profile is issued, and the restart below is flagged as network-changed.
        if (trigger == AndroidReconnectTrigger.NETWORK_CHANGED) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "profile_issue_skipped_network_changed",
                    operationId = operation.operationId
                )
            )
        } else if (
            !maybeIssueBackendProfile(
                operation,
                selection.selectedCandidate?.transportVariant ?: AndroidTransportVariant.VLESS_REALITY,
                requestedRegionCode
            )
        ) {
            // The failed profile step has ended the operation.
            return
        }
        // Guards against a cancel or watchdog that ran during profile issuance; the runtime
        // restart below only happens for the still-active operation.
        ensureOperationCurrent(operation)

        // Only the connecting timestamp is stamped; the phase stays RETRYING during a reconnect,
        // unlike connect, which moves to CONNECTING.
        stateStore.update {
            it.copy(
                activeOperationConnectingStartedAtEpochMs = nowEpochMs(),
            )
        }
        // networkChangedContext tells the adapter that this restart follows a network change; only
        // NETWORK_CHANGED triggers set it.
        val runtimeFacts = runtimeAdapter.restartRuntime(
            transportVariant = selection.selectedCandidate?.transportVariant ?: AndroidTransportVariant.VLESS_REALITY,
            networkChangedContext = trigger == AndroidReconnectTrigger.NETWORK_CHANGED
        )
        // The same resolution and apply path as connect, tagged "reconnect_flow" so lifecycle
        // event names show which flow settled the operation.
        applyConnectRuntimeFacts(
            operation = operation,
            runtimeFacts = resolveConnectRuntimeFacts(
                operation = operation,
                transportVariant = selection.selectedCandidate?.transportVariant ?: AndroidTransportVariant.VLESS_REALITY,
                initialFacts = runtimeFacts,
                source = "reconnect_flow"
            ),
            source = "reconnect_flow"
        )
        recordDiagnostics()
    }
    // Cancellation runs under attemptRunner.stop; performCancellation then records DISCONNECTED
    // with no failure.
    override suspend fun disconnect() {
        attemptRunner.stop {
            performCancellation(TransportCancellationTrigger.DISCONNECT)
        }
    }

    // Same as disconnect, but the trigger records a CANCELLED failure and a CANCELLED terminal
    // result.
    override suspend fun logoutCancel() {
        attemptRunner.stop {
            performCancellation(TransportCancellationTrigger.LOGOUT)
        }
    }

    // Reconciliation source names end up in lifecycle event names, for example
    // "runtime_facts_refreshed_app_foregrounded".
    override suspend fun onAppForegrounded() {
        reconcileRuntimeFacts(source = "app_foregrounded")
    }

    // An extra lifecycle event marks the restore before the shared reconciliation runs, tagged
    // with any operation still recorded as active.
    override suspend fun onProcessRestored() {
        val operationId = stateStore.state.value.activeOperation?.operationId
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "process_restored_runtime_reconciliation_requested",
                operationId = operationId,
            ),
        )
        reconcileRuntimeFacts(source = "process_restored")
    }

    // Same reconciliation as the other entry points, under the source "manual_refresh".
    override suspend fun refreshRuntimeFacts() {
        reconcileRuntimeFacts(source = "manual_refresh")
    }

    // Aligns stored state with the runtime's current facts when no attempt is running. In order,
    // it: adopts a connected runtime after FAILED or a previously successful IDLE; handles
    // non-CONNECTED states or a healthy runtime by noting unowned runtimes, finalizing orphaned
    // operations or mirroring the runtime state; and, for CONNECTED with a stopped runtime,
    // re-checks before invalidating. While an attempt runs, only a diagnostics snapshot is
    // recorded.
    private suspend fun reconcileRuntimeFacts(source: String) {
        if (attemptRunner.isRunning()) {
            recordDiagnostics()
            return
        }
        // also is used only to scope the facts as runtimeFacts; the function's result is ignored.
        runtimeAdapter.currentFacts().also { runtimeFacts ->
            val stateBeforeRecovery = stateStore.state.value
            val activeOperationId = stateBeforeRecovery.activeOperation?.operationId
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "runtime_facts_refreshed_$source",
                    operationId = activeOperationId,
                ),
            )
            // For example, state FAILED with the runtime CONNECTED and its service running is
            // adopted as CONNECTED with a fresh supervision session, instead of staying failed.
            if (shouldRecoverConnectedSession(stateBeforeRecovery, runtimeFacts)) {
                recoverConnectedSessionFromRuntime(stateBeforeRecovery, runtimeFacts, source)
                recordDiagnostics()
                return
            }
            // Entered unless the state is CONNECTED while the runtime looks down, meaning its
            // service is not running or its state is STOPPED. That combination falls through to
            // the invalidation check below.
            if (
                stateBeforeRecovery.phase != TransportPhase.CONNECTED ||
                (runtimeFacts.serviceRunning && runtimeFacts.runtimeState != AndroidRuntimeStateSummary.STOPPED)
            ) {
                // A running service with no owned operation while IDLE is noted, and the runtime
                // state is mirrored without taking ownership. The phase stays IDLE.
                if (
                    stateBeforeRecovery.activeOperation == null &&
                    stateBeforeRecovery.phase == TransportPhase.IDLE &&
                    runtimeFacts.serviceRunning
                ) {
                    stateStore.appendLifecycleEvent(
                        TransportLifecycleEvent(
                            name = "runtime_restore_detected_without_transport_ownership",
                            operationId = null,
                        ),
                    )
                    stateStore.update { current ->
                        current.copy(
                            runtimeState = runtimeFacts.runtimeState,
                            currentTransport = runtimeFacts.activeTransport ?: current.currentTransport,
                            lastIgnoredTransportEvent = "runtime_running_without_owned_transport_session",
                        )
                    }
                    recordDiagnostics()
                    return
                }
                val currentOperation = stateBeforeRecovery.activeOperation
                // Finalizes an operation stuck in a connecting phase with no attempt running for
                // it, but only when the facts are already final (CONNECTED, STOPPED or carrying an
                // error). The same apply path as the connect flow is used.
                if (
                    !attemptRunner.isRunning() &&
                    currentOperation != null &&
                    (
                        stateBeforeRecovery.phase == TransportPhase.PREPARING ||
                            stateBeforeRecovery.phase == TransportPhase.CONNECTING ||
                            stateBeforeRecovery.phase == TransportPhase.RETRYING
                        ) &&
                    shouldFinalizeConnectOperation(runtimeFacts)
                ) {
                    applyConnectRuntimeFacts(currentOperation, runtimeFacts, source)
                    recordDiagnostics()
                    return
                }
                // Otherwise the runtime state and any reported transport are mirrored into the
                // state without changing the phase.
                stateStore.update { current ->
                    current.copy(
                        runtimeState = runtimeFacts.runtimeState,
                        currentTransport = runtimeFacts.activeTransport ?: current.currentTransport,
                    )
                }
                recordDiagnostics()
                return
            }

            // Reached only when the state is CONNECTED and the runtime looks stopped. Two delayed
            // rechecks decide whether this is a real loss or a transient mismatch.
            val shouldInvalidateConnectedState = shouldInvalidateConnectedStateAfterRefresh(runtimeFacts)
            if (!shouldInvalidateConnectedState) {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent(
                        name = "runtime_connected_refresh_mismatch_ignored",
                        operationId = activeOperationId,
                    ),
                )
                stateStore.update { current ->
                    current.copy(
                        lastIgnoredTransportEvent = "transient_connected_refresh_mismatch",
                    )
                }
                recordDiagnostics()
                return
            }

            // Uses the supervision session from the snapshot taken before the rechecks. If a new
            // session began during them, canAcceptRuntimeLostEvent rejects this report.
            reportRuntimeLostAfterConnected(
                rawError = runtimeFacts.rawError ?: "runtime_refresh_detected_service_not_running",
                supervisionSessionId = stateBeforeRecovery.supervisionSessionId,
            )
        }
    }

    // Callback path for a runtime that reports connected. It is ignored while an attempt is
    // running, since the attempt applies its own facts. Outside an attempt it completes the active
    // operation only when the phase and checkpoint match, and then starts a new supervision
    // session.
    override fun markRuntimeConnected(checkpointId: String?) {
        if (attemptRunner.isRunning()) return
        val stateBeforeConnected = stateStore.state.value
        val operationId = stateBeforeConnected.activeOperation?.operationId
        // A null checkpoint is accepted as long as an operation is active in CONNECTING or
        // RETRYING; a non-null one must equal activeOperationCheckpointId.
        if (!canAcceptRuntimeConnectedEvent(stateBeforeConnected, checkpointId)) {
            ignoreTransportEvent(
                eventName = "runtime_connected_ignored",
                operationId = operationId,
                reason = "stale_or_invalid_runtime_connected",
            )
            return
        }

        // Later runtime-lost reports must carry this ID, or null, to be accepted by
        // canAcceptRuntimeLostEvent.
        val supervisionSessionId = UUID.randomUUID().toString()
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_connected",
                operationId = operationId,
            ),
        )
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_supervision_started",
                operationId = operationId,
            ),
        )
        // Inside copy, current still holds the start time, so lastConnectDurationMs is computed
        // before it is cleared. For example, start 10,000 and now 13,500 give 3,500 ms.
        // currentTransport is taken from the selection, since no runtime facts are available here.
        stateStore.update { current ->
            current.copy(
                phase = TransportPhase.CONNECTED,
                activeOperation = null,
                activeOperationStartedAtEpochMs = null,
                activeOperationConnectingStartedAtEpochMs = null,
                runtimeState = AndroidRuntimeStateSummary.CONNECTED,
                lastSelectedCandidateId = current.lastSelectedCandidateId,
                lastSelectedTransport = current.lastSelectedTransport,
                lastTransportFallbackReason = null,
                currentTransport = current.lastSelectedTransport,
                lastFailure = null,
                lastConnectDurationMs = current.activeOperationStartedAtEpochMs?.let { nowEpochMs() - it },
                lastTerminalResult = TransportTerminalResult.NONE,
                lastCompletedOperationId = operationId,
                supervisionSessionId = supervisionSessionId,
                supervisionStatus = RuntimeSupervisionStatus.ACTIVE,
                lastIgnoredTransportEvent = null,
            )
        }
        // Read from the store after the update; lastSelectedTransport is unchanged by it, so this
        // names the selected variant.
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "transport_variant_success_${stateStore.state.value.lastSelectedTransport?.name?.lowercase() ?: "unknown"}",
                operationId = operationId,
            ),
        )
        recordDiagnostics()
    }


    // Accepted only while CONNECTED with ACTIVE supervision and a matching or null session ID. An
    // accepted report moves to FAILED with RUNTIME_LOST_AFTER_CONNECTED, penalizes the selected
    // candidate, and marks supervision LOST.
    override fun reportRuntimeLostAfterConnected(rawError: String?, supervisionSessionId: String?) {
        val current = stateStore.state.value
        val activeOperationId = current.activeOperation?.operationId

        if (!canAcceptRuntimeLostEvent(current, supervisionSessionId)) {
            ignoreTransportEvent(
                eventName = "runtime_lost_after_connected_ignored",
                operationId = activeOperationId,
                reason = "stale_or_invalid_runtime_lost_event",
            )
            return
        }

        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_supervision_failure",
                operationId = activeOperationId,
            ),
        )
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "connected_state_invalidated",
                operationId = activeOperationId,
            ),
        )
        // The penalty snapshot is computed from the same state value inside update, so the
        // candidate lists written back are consistent with the failure recorded in the same write.
        stateStore.update { state ->
            val signalSnapshot = AndroidPerformanceSignalPolicy.recordFailurePenalty(
                state = state,
                reasonCode = AndroidTransportFailureReasonCode.RUNTIME_LOST_AFTER_CONNECTED,
                candidateId = state.lastSelectedCandidateId,
            )
            state.copy(
                phase = TransportPhase.FAILED,
                activeOperation = null,
                runtimeState = AndroidRuntimeStateSummary.STOPPED,
                lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                    rawReasonCode = rawError ?: "runtime_lost_after_connected",
                    reasonCode = AndroidTransportFailureReasonCode.RUNTIME_LOST_AFTER_CONNECTED,
                ),
                currentTransport = state.lastSelectedTransport,
                lastFailedTransport = state.lastSelectedTransport,
                lastTerminalResult = TransportTerminalResult.FAILED,
                lastCompletedOperationId = activeOperationId,
                supervisionStatus = RuntimeSupervisionStatus.LOST,
                timeoutPenaltyCandidateIds = signalSnapshot.timeoutPenaltyCandidateIds,
                unstableCandidateIds = signalSnapshot.unstableCandidateIds,
            )
        }
        // Uses the snapshot taken before the update; lastSelectedTransport is not changed by it,
        // so the name matches the failed variant.
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "transport_variant_failed_${current.lastSelectedTransport?.name?.lowercase() ?: "unknown"}",
                operationId = activeOperationId,
            ),
        )
        recordDiagnostics()
    }

    // Delegates to the runtime adapter; the result is passed back unchanged.
    override fun prepareVpnPermissionIntent(): Intent? {
        return runtimeAdapter.prepareVpnPermissionIntent()
    }

    // Sent with no transport variant, so the metadata falls back to the state's currentTransport.
    override suspend fun recordPreConnectEvent(eventType: String, errorCode: String?) {
        emitBackendDiagnosticEvent(eventType, null, errorCode)
    }

    // Built from the state value at call time; recordDiagnostics stores this same snapshot in the
    // history.
    override fun diagnostics(): AndroidConnectDiagnosticsSnapshot {
        return diagnosticsBuilder.build(stateStore.state.value)
    }

    // Stops the runtime whenever there is anything to cancel: an active operation, a non-IDLE
    // phase or active supervision. DISCONNECT ends with no failure and DISCONNECTED; LOGOUT ends
    // with a CANCELLED failure and CANCELLED. A backend failure event is posted only when an
    // operation was actually in flight.
    private suspend fun performCancellation(trigger: TransportCancellationTrigger) {
        val current = stateStore.state.value
        val activeOperationId = current.activeOperation?.operationId
        // For example, CONNECTED with no active operation still proceeds, because the phase is not
        // IDLE; only a fully idle state is treated as a no-op.
        if (activeOperationId == null && current.phase == TransportPhase.IDLE && current.supervisionStatus == RuntimeSupervisionStatus.INACTIVE) {
            ignoreTransportEvent(
                eventName = "cancel_ignored_no_active_operation",
                operationId = null,
                reason = "no_active_operation_to_cancel",
            )
            return
        }
        // The runtime is stopped before the state is written, so the stored runtimeState and
        // currentTransport come from the facts the stop returned.
        val runtimeFacts = runtimeAdapter.stopRuntime()
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "cancel_requested_${trigger.name.lowercase()}",
                operationId = activeOperationId,
            ),
        )
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_stopped_after_cancel",
                operationId = activeOperationId,
            ),
        )
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "cancel_completed_${trigger.name.lowercase()}",
                operationId = activeOperationId,
            ),
        )
        // Clearing activeOperation is what makes an in-flight attempt's next
        // ensureOperationCurrent throw, ending that attempt without it writing its own outcome.
        stateStore.update { state ->
            state.copy(
                phase = TransportPhase.IDLE,
                activeOperation = null,
                runtimeState = runtimeFacts.runtimeState,
                currentTransport = runtimeFacts.activeTransport ?: state.currentTransport,
                lastFailure = if (trigger == TransportCancellationTrigger.DISCONNECT) {
                    null
                } else {
                    AndroidTransportFailureTaxonomy.toFailureSummary(
                        rawReasonCode = trigger.name.lowercase(),
                        reasonCode = AndroidTransportFailureReasonCode.CANCELLED,
                    )
                },
                lastTerminalResult = if (trigger == TransportCancellationTrigger.DISCONNECT) {
                    TransportTerminalResult.DISCONNECTED
                } else {
                    TransportTerminalResult.CANCELLED
                },
                lastCompletedOperationId = activeOperationId,
                lastCancellationTrigger = trigger,
                supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
            )
        }
        // Uses the transport selected before cancellation and the fixed code "CANCELLED",
        // whichever trigger applied.
        if (activeOperationId != null) {
            emitBackendDiagnosticEvent(
                "connect_failure",
                current.lastSelectedTransport,
                "CANCELLED",
            )
        }
        recordDiagnostics()
    }

    // Runs only in FAILED. It converts the failure into performance signals for the failed
    // candidate and resets the phase to IDLE with the runtime marked STOPPED. lastFailure and
    // lastTerminalResult are kept, so the next strategy choice can still see them.
    private fun prepareRecoveryBaselineIfNeeded() {
        val current = stateStore.state.value
        if (current.phase != TransportPhase.FAILED) return
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "recovery_cleanup_completed",
                operationId = current.lastCompletedOperationId,
            ),
        )
        stateStore.update { state ->
            val failedReasonCode = state.lastFailure?.classifiedReasonCode
                ?.let { raw -> AndroidTransportFailureReasonCode.valueOf(raw) }
            // With no failure or no reason code, the current signals are kept as they are;
            // otherwise the failed candidate receives a penalty for that code.
            val nextSignals = if (state.lastFailure == null || failedReasonCode == null) {
                AndroidPerformanceSignalPolicy.snapshot(state)
            } else {
                AndroidPerformanceSignalPolicy.recordFailurePenalty(
                    state = state,
                    reasonCode = failedReasonCode,
                    candidateId = state.lastSelectedCandidateId,
                )
            }
            state.copy(
                phase = TransportPhase.IDLE,
                activeOperation = null,
                runtimeState = AndroidRuntimeStateSummary.STOPPED,
                currentTransport = null,
                supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                timeoutPenaltyCandidateIds = nextSignals.timeoutPenaltyCandidateIds,
                unstableCandidateIds = nextSignals.unstableCandidateIds,
            )
        }
        recordDiagnostics()
    }

    // Overlap rules: PREPARING and CONNECTING reject everything; CONNECTED allows only a
    // reconnect; RETRYING allows only a reconnect parked for the network; IDLE and FAILED allow
    // anything. A rejection records OPERATION_IN_PROGRESS as lastFailure but leaves the phase and
    // the active operation untouched.
    private fun canStartNewOperation(kind: TransportOperationKind): Boolean {
        val current = stateStore.state.value
        val allowed = when (current.phase) {
            TransportPhase.PREPARING,
            TransportPhase.CONNECTING,
            -> false

            TransportPhase.CONNECTED -> kind == TransportOperationKind.RECONNECT
            // A reconnect already running is in RETRYING under its trigger name, so a second
            // reconnect is rejected; only the network-wait parking lets one through.
            TransportPhase.RETRYING -> kind == TransportOperationKind.RECONNECT && current.lastReconnectTrigger == "waiting_for_network"
            TransportPhase.IDLE,
            TransportPhase.FAILED,
            -> true
        }
        if (!allowed) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "operation_rejected_overlap",
                    operationId = current.activeOperation?.operationId,
                ),
            )
            stateStore.update { state ->
                state.copy(
                    lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                        rawReasonCode = "operation_in_progress",
                        reasonCode = AndroidTransportFailureReasonCode.OPERATION_IN_PROGRESS,
                    ),
                )
            }
            recordDiagnostics()
        }
        return allowed
    }

    /**
     * Arms a watchdog for [operationId]. If the operation is still active after [staleOperationTimeoutMs],
     * the attempt runner is stopped for it.
     */
    private fun scheduleStaleOperationWatchdog(operationId: String) {
        // Runs in its own coroutine on orchestratorScope, so it is independent of the attempt that
        // armed it. A completed or replaced operation makes it do nothing.
        orchestratorScope.launch {
            delay(staleOperationTimeoutMs)
            val active = stateStore.state.value.activeOperation
            if (active?.operationId == operationId) {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent(
                        name = "stale_operation_watchdog_fired",
                        operationId = operationId,
                    ),
                )
                // The first lambda re-reads the active operation ID, and the block checks it again
                // inside update. An operation that finishes between these checks is therefore left
                // untouched. The failure is classified as TUNNEL_START_FAILED with raw code
                // "stale_operation_watchdog".
                attemptRunner.stop({ stateStore.state.value.activeOperation?.operationId == operationId }) {
                    // Only fail the operation if it is still the one the watchdog was armed for.
                    stateStore.update { state ->
                        when {
                            // Unchanged state when another operation has taken over.
                            state.activeOperation?.operationId != operationId -> state
                            else -> {
                                state.copy(
                                    phase = TransportPhase.FAILED,
                                    runtimeState = AndroidRuntimeStateSummary.STOPPED,
                                    lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                                        rawReasonCode = "stale_operation_watchdog",
                                        reasonCode = AndroidTransportFailureReasonCode.TUNNEL_START_FAILED,
                                    ),
                                    activeOperation = null,
                                    lastCompletedOperationId = operationId,
                                )
                            }
                        }
                    }
                    recordDiagnostics()
                }
            }
        }
    }

    // Handles an operation that was left behind. In FAILED, only the active-operation fields are
    // cleared. Otherwise, once its age reaches the timeout, it is ended as a TIMEOUT failure in
    // IDLE. For example, with a start at 100,000, now at 146,000 and a 45,000 timeout, the age is
    // 46,000 and the overrun 1,000. With deadlineElapsed set and now at 120,000, the age is lifted
    // to 45,000 and the overrun is 0.
    internal fun recoverStaleOperationIfNeeded(deadlineElapsed: Boolean = false) {
        val current = stateStore.state.value
        val operation = current.activeOperation ?: return
        if (current.phase == TransportPhase.FAILED) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "stale_operation_released_after_failure",
                    operationId = operation.operationId
                )
            )
            stateStore.update { state ->
                state.copy(
                    activeOperation = null,
                    activeOperationStartedAtEpochMs = null,
                    activeOperationConnectingStartedAtEpochMs = null,
                    activeOperationCheckpointId = null
                )
            }
            return
        }
        // Without a start time, the age cannot be computed, so the operation is kept.
        val startedAt = current.activeOperationStartedAtEpochMs ?: return
        // An elapsed deadline counts the operation as at least as old as the timeout.
        val ageMs = (nowEpochMs() - startedAt).coerceAtLeast(if (deadlineElapsed) staleOperationTimeoutMs else 0L)
        if (deadlineElapsed || ageMs >= staleOperationTimeoutMs) {
            val stalledPhase = current.phase
            // Captured before the recovery event is appended, so it names the step the operation
            // stalled at.
            val lastEvent = current.lifecycleEvents.lastOrNull {
                it.operationId == operation.operationId
            }?.name
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "stale_operation_recovered",
                    operationId = operation.operationId
                )
            )
            stateStore.update { state ->
                state.copy(
                    phase = TransportPhase.IDLE,
                    activeOperation = null,
                    activeOperationStartedAtEpochMs = null,
                    activeOperationConnectingStartedAtEpochMs = null,
                    activeOperationCheckpointId = null,
                    runtimeState = AndroidRuntimeStateSummary.STOPPED,
                    lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                        "stale_operation_timeout",
                        AndroidTransportFailureReasonCode.TIMEOUT
                    ),
                    currentTransport = null,
                    lastTerminalResult = TransportTerminalResult.FAILED,
                    lastCompletedOperationId = operation.operationId,
                    supervisionSessionId = null,
                    supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                )
            }
            // Metadata is assembled from the snapshot taken before the update, since the update
            // clears the transport and the phase.
            val metadata = mapOf(
                "attemptId" to operation.operationId,
                "occurredAtEpochMs" to nowEpochMs(),
                "totalConnectMs" to ageMs,
                "failureReason" to "stale_operation_timeout",
                "phase" to stalledPhase.name,
                "lastLifecycleEvent" to lastEvent,
                "deadlineOverrunMs" to (ageMs - staleOperationTimeoutMs).coerceAtLeast(0L),
                "transport" to current.lastSelectedTransport?.name,
                "profileRegionCode" to current.backendProfileRegionCode,
                "profileHost" to current.backendProfileHost
            )
            // The function is not suspending, so the post is launched on orchestratorScope without
            // waiting. Nothing is sent without a gateway.
            orchestratorScope.launch {
                backendProfileGateway?.postDiagnosticEvent(
                    eventType = "connect_failure",
                    errorCode = "TIMEOUT",
                    metadata = metadata
                )
            }
            recordDiagnostics()
        }
    }

    // Checks coroutine cancellation first, then operation identity. The thrown exception is the
    // JVM CancellationException that coroutines treat as normal cancellation, so it ends the
    // attempt quietly instead of surfacing as a failure.
    private suspend fun ensureOperationCurrent(operation: TransportOperation) {
        coroutineContext.ensureActive()
        val currentOperation = stateStore.state.value.activeOperation
        if (currentOperation?.operationId != operation.operationId) {
            throw CancellationException("Obsolete connect attempt")
        }
    }

    // Builds the selection inputs from the current state. A trigger yields a reconnect strategy,
    // recomputed here with the same rules reconnectOwned uses. The "VALIDATION_FAILED" string
    // compare matches that enum's name. Candidates default to the policy list for that strategy
    // and the current preference.
    private fun androidCandidateSelectionContext(
        operationKind: TransportOperationKind,
        reconnectTrigger: AndroidReconnectTrigger?,
        availableCandidates: List<AndroidConnectCandidatePath>? = null
    ): AndroidCandidateSelectionContext {
        val state = stateStore.state.value
        val reconnectStrategy = reconnectTrigger?.let { trigger ->
            AndroidReconnectPolicy.selectStrategy(
                AndroidReconnectDecisionContext(
                    trigger = trigger,
                    previousFailureReasonCode = state.lastFailure?.classifiedReasonCode?.let(AndroidTransportFailureReasonCode::valueOf),
                    profileRefreshRequired = state.lastFailure?.classifiedReasonCode == "VALIDATION_FAILED",
                    currentRuntimeState = state.runtimeState
                )
            )
        }
        return AndroidCandidateSelectionContext(
            operationKind = operationKind,
            reconnectStrategy = reconnectStrategy,
            previousCandidateId = state.lastSelectedCandidateId,
            recentFailedCandidateIds = if (state.lastTerminalResult == TransportTerminalResult.FAILED && state.lastSelectedCandidateId != null) {
                // Only the last selected candidate counts as recently failed, and only when the
                // last terminal result was FAILED.
                listOf(state.lastSelectedCandidateId)
            } else {
                emptyList()
            },
            performancePenaltyCandidateIds = state.timeoutPenaltyCandidateIds,
            unstableCandidateIds = state.unstableCandidateIds,
            lastSuccessfulCandidateId = state.lastSuccessfulCandidateId,
            availableCandidates = availableCandidates ?: AndroidCandidateSelectionPolicy.defaultCandidates(reconnectStrategy, transportPreference())
        )
    }

    // Every call appends a full snapshot, so the history grows with each state change that calls
    // this.
    private fun recordDiagnostics() {
        diagnosticsHistory.record(diagnostics())
    }

    // True only when the runtime's service is running and connected while the state is FAILED, or
    // IDLE after a past success. An IDLE state that never succeeded is not adopted; the
    // unowned-runtime path handles it instead.
    private fun shouldRecoverConnectedSession(
        state: AndroidTransportState,
        facts: AndroidRuntimeFacts
    ): Boolean {
        if (!facts.serviceRunning || facts.runtimeState != AndroidRuntimeStateSummary.CONNECTED) {
            return false
        }
        return state.phase == TransportPhase.FAILED ||
            (state.phase == TransportPhase.IDLE && state.lastSuccessfulTransport != null)
    }

    // Adopts a connected runtime as the current session. The transport comes from the runtime
    // facts, then the last selection, then the last success. The active operation is cleared,
    // failure marks are dropped, and a new supervision session starts.
    private fun recoverConnectedSessionFromRuntime(
        stateBeforeRecovery: AndroidTransportState,
        facts: AndroidRuntimeFacts,
        source: String
    ) {
        val recoveredTransport = facts.activeTransport
            ?: stateBeforeRecovery.lastSelectedTransport
            ?: stateBeforeRecovery.lastSuccessfulTransport
        // The events are tagged with the last completed operation, or the active one when none
        // completed.
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_connected_recovered_$source",
                operationId = stateBeforeRecovery.lastCompletedOperationId
                    ?: stateBeforeRecovery.activeOperation?.operationId
            )
        )
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_supervision_recovered_$source",
                operationId = stateBeforeRecovery.lastCompletedOperationId
                    ?: stateBeforeRecovery.activeOperation?.operationId
            )
        )
        // A fresh supervision session ID means runtime-lost reports carrying an older session ID
        // are rejected by canAcceptRuntimeLostEvent.
        stateStore.update { current ->
            current.copy(
                phase = TransportPhase.CONNECTED,
                runtimeState = AndroidRuntimeStateSummary.CONNECTED,
                currentTransport = recoveredTransport,
                lastFailure = null,
                lastSuccessfulCandidateId = current.lastSelectedCandidateId ?: current.lastSuccessfulCandidateId,
                lastSuccessfulTransport = recoveredTransport ?: current.lastSuccessfulTransport,
                lastFailedTransport = null,
                lastCancellationTrigger = null,
                activeOperation = null,
                activeOperationStartedAtEpochMs = null,
                activeOperationConnectingStartedAtEpochMs = null,
                lastTerminalResult = TransportTerminalResult.NONE,
                supervisionSessionId = UUID.randomUUID().toString(),
                supervisionStatus = RuntimeSupervisionStatus.ACTIVE,
            )
        }
    }

    // Builds the event metadata from the current state and posts it through the gateway. It
    // returns immediately when no gateway is configured. The transport argument wins over the
    // state's currentTransport, and the attempt ID falls back to the last completed operation.
    private suspend fun emitBackendDiagnosticEvent(
        eventType: String,
        transportVariant: AndroidTransportVariant?,
        errorCode: String? = null,
        requestedRegionCode: String? = null
    ) {
        val gateway = backendProfileGateway ?: return
        val state = stateStore.state.value
        val metadata = buildMap {
            put("transport", transportVariant?.name ?: state.currentTransport?.name)
            put("phase", state.phase.name)
            put("attemptId", state.activeOperation?.operationId ?: state.lastCompletedOperationId)
            // Preparation timings are merged before the later puts, so a timing key that equals
            // one of the fixed keys is overwritten by the fixed value.
            putAll(state.preparationTimings)
            put("selectedCandidateId", state.lastSelectedCandidateId)
            // Uses the wall clock directly rather than nowEpochMs, so an injected clock does not
            // affect this timestamp.
            put("occurredAtEpochMs", Date().time)
            put("preparingMs", state.lastConnectPreparingDurationMs)
            put("connectingMs", state.lastConnectConnectingDurationMs)
            put("totalConnectMs", state.lastConnectDurationMs)
            if (eventType == "connect_attempt") {
                put("requestedRegionCode", requestedRegionCode)
            } else {
                put("profileRegionCode", state.backendProfileRegionCode)
                put("profileHost", state.backendProfileHost)
            }
            // The raw failure message is sanitized before it leaves the device; the classified
            // reason is sent as is.
            put("failureMessage", DiagnosticFailureText.sanitize(state.lastFailure?.rawMessage))
            put("failureReason", state.lastFailure?.classifiedReason)
            put("failedTransport", state.lastFailedTransport?.name)
            put("cancellationTrigger", state.lastCancellationTrigger?.name)
        }
        // Entries without a value are not sent.
        gateway.postDiagnosticEvent(
            eventType = eventType,
            errorCode = errorCode,
            metadata = metadata.filterValues { value -> value != null }
        )
    }

    /**
     * Issues a backend profile for [operation] and stores it in the transport state.
     * Without a backend gateway the step is skipped; without a backend session the operation fails.
     * On a backend error with status 0 a cached profile for the same transport and region is reused,
     * any other backend error fails the operation and emits a diagnostic event.
     */
    private suspend fun maybeIssueBackendProfile(
        operation: TransportOperation,
        transportVariant: AndroidTransportVariant,
        requestedRegionCode: String?,
    ): Boolean {
        // Without a gateway, profile issuance is skipped and the flow continues as if it had
        // succeeded.
        val gateway = backendProfileGateway ?: return true
        // Failing here clears the active operation and sets FAILED, so the caller's later
        // ensureOperationCurrent would also fail. The caller instead stops on the false result.
        if (!gateway.hasSession()) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "profile_issue_blocked_no_backend_session",
                    operationId = operation.operationId,
                ),
            )
            // Fails before any request is made.
            stateStore.update { state ->
                state.copy(
                    phase = TransportPhase.FAILED,
                    lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                        rawReasonCode = "backend_session_required",
                        reasonCode = AndroidTransportFailureReasonCode.PREFLIGHT_FAILED,
                    ),
                    runtimeState = AndroidRuntimeStateSummary.STOPPED,
                    lastTerminalResult = TransportTerminalResult.FAILED,
                    lastCompletedOperationId = operation.operationId,
                    activeOperation = null,
                    activeOperationStartedAtEpochMs = null,
                    activeOperationConnectingStartedAtEpochMs = null,
                    activeOperationCheckpointId = null,
                    supervisionSessionId = null,
                    supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                    lastIgnoredTransportEvent = "backend_session_required",
                )
            }
            recordDiagnostics()
            emitBackendDiagnosticEvent("connect_failure", transportVariant, "backend_session_required")
            return false
        }
        try {
            // The trace is installed as a coroutine context element for the request. Its snapshot
            // is read in finally, so timings are kept whether the request succeeds or throws.
            val profileTrace = ProfileRequestTrace()
            val profile: BackendIssuedProfile = try {
                withContext(profileTrace) {
                    issueBackendProfile(
                        access = gateway,
                        variant = transportVariant,
                        requestedRegionCode = requestedRegionCode,
                    )
                }
            } finally {
                val timings = profileTrace.snapshot()
                // Timings are written only while this operation is still active, so a cancelled
                // attempt does not overwrite a newer operation's timings.
                stateStore.update { state ->
                    if (state.activeOperation?.operationId != operation.operationId) {
                        state
                    } else {
                        state.copy(preparationTimings = timings)
                    }
                }
            }
            // A cancel or watchdog during the request ends the attempt here, before any profile
            // fields are written.
            ensureOperationCurrent(operation)
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "profile_issue_completed",
                    operationId = operation.operationId,
                ),
            )
            // The host is stored as "host:port". A blank client config is accepted but noted in
            // lastIgnoredTransportEvent.
            stateStore.update { state ->
                state.copy(
                    backendProfileDeviceId = profile.deviceId,
                    backendProfileTransport = profile.transport,
                    backendProfileRegionCode = profile.regionCode,
                    backendProfileHost = "${profile.host}:${profile.port}",
                    backendClientConfigPresent = !profile.clientConfigJson.isNullOrBlank(),
                    lastIgnoredTransportEvent = if (profile.clientConfigJson.isNullOrBlank()) {
                        "backend_profile_missing_client_config"
                    } else {
                        state.lastIgnoredTransportEvent
                    },
                )
            }
            return true
        } catch (error: BackendApiException) {
            // The fallback decision is taken only for the still-active operation.
            ensureOperationCurrent(operation)
            val cachedProfile = gateway.latestIssuedProfile()
            // A blank requested region matches any cached region; otherwise the regions must be
            // equal ignoring case. For example, a request for "de" matches a cached "DE" on the
            // same transport.
            val cachedTransportMatches = cachedProfile != null &&
                cachedProfile.transport.equals(transportVariant.name, ignoreCase = true) &&
                (requestedRegionCode.isNullOrBlank() || cachedProfile.regionCode.equals(requestedRegionCode, ignoreCase = true))
            // On status 0, reuse a cached profile issued for the same transport and region.
            if (error.statusCode == 0 && cachedProfile != null && cachedTransportMatches) {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent(
                        name = "profile_issue_fallback_to_cached",
                        operationId = operation.operationId,
                    ),
                )
                stateStore.update { state ->
                    state.copy(
                        backendProfileDeviceId = cachedProfile.deviceId,
                        backendProfileTransport = cachedProfile.transport,
                        backendProfileRegionCode = cachedProfile.regionCode,
                        backendProfileHost = "${cachedProfile.host}:${cachedProfile.port}",
                        backendClientConfigPresent = !cachedProfile.clientConfigJson.isNullOrBlank(),
                        preparationTimings = state.preparationTimings + ("profileSource" to "cache"),
                        lastIgnoredTransportEvent = if (cachedProfile.clientConfigJson.isNullOrBlank()) {
                            "backend_profile_missing_client_config"
                        } else {
                            state.lastIgnoredTransportEvent
                        },
                    )
                }
                return true
            }
            // The checks rank session expiry first, then region refusal, then the profile
            // preparation timeout; the first match decides the codes below.
            val sessionExpired = error.statusCode == 401
            val isRegionRefusal = RegionRefusal.matches(
                error.statusCode,
                error.errorCode,
                error.message,
            )
            // Exact message match only; a message that merely contains this text falls to the
            // generic branch.
            val isProfilePreparationTimeout = error.message == "profile_preparation_timeout"
            // There is no timeout branch here, so a preparation timeout is logged as
            // "profile_issue_failed" while its diagnostic code and reason code still say timeout.
            val failureCode = when {
                sessionExpired -> "session_expired_on_profile_issue"
                isRegionRefusal -> "region_not_allowed_on_profile_issue"
                else -> "profile_issue_failed"
            }
            val explicitDiagnosticCode = when {
                sessionExpired -> "session_expired"
                isRegionRefusal -> "region_not_allowed"
                isProfilePreparationTimeout -> "profile_preparation_timeout"
                else -> "profile_issue_failed"
            }
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = failureCode,
                    operationId = operation.operationId,
                ),
            )
            // Ends the operation completely: the phase becomes FAILED, active-operation fields are
            // cleared, and supervision is reset. The reason code follows the same ranking, with
            // PREFLIGHT_FAILED as the default.
            stateStore.update { state ->
                state.copy(
                    phase = TransportPhase.FAILED,
                    runtimeState = AndroidRuntimeStateSummary.STOPPED,
                    supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                    supervisionSessionId = null,
                    lastIgnoredTransportEvent = null,
                    lastTerminalResult = TransportTerminalResult.FAILED,
                    lastCompletedOperationId = operation.operationId,
                    activeOperation = null,
                    activeOperationStartedAtEpochMs = null,
                    activeOperationConnectingStartedAtEpochMs = null,
                    activeOperationCheckpointId = null,
                    lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                        rawReasonCode = "profile_issue_failed: ${error.message}",
                        reasonCode = when {
                            sessionExpired -> AndroidTransportFailureReasonCode.SESSION_EXPIRED
                            isRegionRefusal -> AndroidTransportFailureReasonCode.REGION_UNAVAILABLE
                            isProfilePreparationTimeout -> AndroidTransportFailureReasonCode.TIMEOUT
                            else -> AndroidTransportFailureReasonCode.PREFLIGHT_FAILED
                        },
                    ),
                )
            }
            recordDiagnostics()
            emitBackendDiagnosticEvent("connect_failure", transportVariant, explicitDiagnosticCode)
            return false
        }
    }


    // Waits for the runtime to finish connecting: polls its facts every 150 ms
    // (at most 130 times, bounded by maxWaitMs), then, if allowed, polls a few
    // more times during a short grace window before reporting a timeout.
    private suspend fun awaitConnectRuntimeResolution(
        operation: TransportOperation,
        initialFacts: AndroidRuntimeFacts,
        maxWaitMs: Long = Long.MAX_VALUE,
    ): AndroidRuntimeFacts {
        // The wait starts only if the first facts are not final. Each poll re-checks that the
        // operation is current, so a cancel during the wait ends it with CancellationException.
        var attempt = 0
        var waitedMs = 0L
        var latestFacts = initialFacts
        ensureOperationCurrent(operation)
        // Final initial facts return at once, with no lifecycle event.
        if (shouldFinalizeConnectOperation(latestFacts)) {
            return latestFacts
        }

        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_connect_resolution_wait_started",
                operationId = operation.operationId,
            )
        )

        // With a finite maxWaitMs, both bounds apply. For example, with 5,000 ms the loop stops
        // after 34 polls, because 34 × 150 = 5,100 ≥ 5,000.
        while (attempt < CONNECT_RUNTIME_WAIT_ATTEMPTS && waitedMs < maxWaitMs) {
            delay(CONNECT_RUNTIME_WAIT_INTERVAL_MS)
            waitedMs += CONNECT_RUNTIME_WAIT_INTERVAL_MS
            ensureOperationCurrent(operation)
            val polledFacts = runtimeAdapter.currentFacts()
            latestFacts = polledFacts
            if (shouldFinalizeConnectOperation(polledFacts)) {
                return polledFacts
            }
            attempt += 1
        }

        // The grace window runs only when the main loop ended on its attempt count, not the time
        // budget, and the runtime is still STARTING with its service running and no error. The
        // grace polls themselves do not check maxWaitMs.
        if (waitedMs < maxWaitMs && shouldStartGraceWindow(latestFacts)) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "runtime_connect_resolution_grace_started",
                    operationId = operation.operationId,
                )
            )

            var graceAttempt = 0
            while (graceAttempt < CONNECT_RUNTIME_GRACE_ATTEMPTS) {
                delay(CONNECT_RUNTIME_GRACE_INTERVAL_MS)
                ensureOperationCurrent(operation)
                val polledFacts = runtimeAdapter.currentFacts()
                latestFacts = polledFacts
                if (shouldFinalizeConnectOperation(polledFacts)) {
                    return polledFacts
                }
                graceAttempt += 1
            }
        }

        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_connect_resolution_timed_out",
                operationId = operation.operationId,
            )
        )

        // A non-final result is given the error "runtime_start_timeout" unless an error is already
        // present. That makes applyConnectRuntimeFacts treat it as a failure, and
        // isRetryableRuntimeStartFailure matches it as retryable.
        return latestFacts.copy(
            rawError = latestFacts.rawError ?: "runtime_start_timeout"
        )
    }
    // Resolves runtime facts for a connect operation; if recovery is warranted and
    // enough time remains before the stale-operation timeout, stops and restarts the
    // runtime once and records the outcome.
    private suspend fun resolveConnectRuntimeFacts(
        operation: TransportOperation,
        transportVariant: AndroidTransportVariant,
        initialFacts: AndroidRuntimeFacts,
        source: String
    ): AndroidRuntimeFacts {
        // The first wait has no time budget and is bounded only by the attempt count and the grace
        // window.
        var runtimeFacts = awaitConnectRuntimeResolution(
            operation = operation,
            initialFacts = initialFacts
        )
        ensureOperationCurrent(operation)
        // Recovery applies only to connect or reconnect operations that did not reach CONNECTED
        // and whose error looks retryable.
        if (!shouldAttemptRuntimeRecovery(operation, runtimeFacts)) {
            return runtimeFacts
        }
        // Example: with a 45,000 timeout and 22,000 elapsed, the budget is 45,000 − 22,000 − 600 −
        // 1,000 = 21,400 ms, so the retry waits up to that long. With 42,000 elapsed, it is 1,400
        // ms, below 1,500, so recovery is skipped. A missing start time gives an unbounded budget.
        val operationStartedAtEpochMs = stateStore.state.value.activeOperationStartedAtEpochMs
        val retryWithStopReserveBudgetMs = if (operationStartedAtEpochMs == null) {
            Long.MAX_VALUE
        } else {
            val elapsedMs = nowEpochMs() - operationStartedAtEpochMs
            staleOperationTimeoutMs - elapsedMs - CONNECT_RUNTIME_RECOVERY_RESTART_DELAY_MS - RECOVERY_RETRY_MARGIN_MS
        }
        if (retryWithStopReserveBudgetMs < MIN_RECOVERY_RETRY_WAIT_MS) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "runtime_connect_recovery_skipped_no_time",
                    operationId = operation.operationId
                )
            )
            // The runtime is stopped and the failed facts are returned unchanged; the caller then
            // records the failure.
            runtimeAdapter.stopRuntime()
            return runtimeFacts
        }
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_connect_recovery_retry_started",
                operationId = operation.operationId
            )
        )
        // The state goes back to STARTING in the operation's own phase, so observers see a retry
        // rather than the earlier failure.
        stateStore.update { state ->
            state.copy(
                phase = if (operation.kind == TransportOperationKind.RECONNECT) TransportPhase.RETRYING else TransportPhase.CONNECTING,
                runtimeState = AndroidRuntimeStateSummary.STARTING,
                lastFailure = null,
                currentTransport = transportVariant,
                lastTerminalResult = TransportTerminalResult.NONE
            )
        }
        recordDiagnostics()
        // Stop, pause 600 ms, then confirm the operation is still current before restarting, so a
        // cancel during the pause prevents the restart.
        runtimeAdapter.stopRuntime()
        delay(CONNECT_RUNTIME_RECOVERY_RESTART_DELAY_MS)
        ensureOperationCurrent(operation)
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_connect_recovery_runtime_restart_requested",
                operationId = operation.operationId
            )
        )
        // The recovery restart is not flagged as network-changed, even inside a NETWORK_CHANGED
        // reconnect.
        val retryFacts = runtimeAdapter.restartRuntime(
            transportVariant = transportVariant
        )
        // This second wait is bounded by the budget, so it ends before the stale deadline and the
        // grace window does not extend it past the budget.
        runtimeFacts = awaitConnectRuntimeResolution(
            operation = operation,
            initialFacts = retryFacts,
            maxWaitMs = retryWithStopReserveBudgetMs
        )
        // Only a CONNECTED result counts as success; a failure or timeout still gets the neutral
        // "completed" event.
        val retryCompletedSuccessfully = shouldFinalizeConnectOperation(runtimeFacts) &&
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.CONNECTED
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = if (retryCompletedSuccessfully) {
                    "runtime_connect_recovery_retry_succeeded"
                } else {
                    "runtime_connect_recovery_retry_completed"
                },
                operationId = operation.operationId
            )
        )
        return runtimeFacts
    }

    // Ends the operation from its final facts. CONNECTED is checked first, so CONNECTED with an
    // error still counts as success. STOPPED or any error records a failure, and anything else
    // records an indeterminate failure. Each branch clears the active operation and emits a
    // matching backend event.
    private suspend fun applyConnectRuntimeFacts(
        operation: TransportOperation,
        runtimeFacts: AndroidRuntimeFacts,
        source: String
    ) {
        ensureOperationCurrent(operation)
        when {
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.CONNECTED -> {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("runtime_connected_$source", operation.operationId)
                )
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("runtime_supervision_started", operation.operationId)
                )
                stateStore.update {
                    // Now is read once, so the durations are consistent. For example, a start at
                    // 10,000, connecting at 12,000 and now at 15,000 give 3,000 ms connecting and
                    // 5,000 ms total.
                    val now = nowEpochMs()
                    val operationStartedAt = it.activeOperationStartedAtEpochMs
                    val connectingStartedAt = it.activeOperationConnectingStartedAtEpochMs
                    // Every successful connect gets a fresh supervisionSessionId and clears all
                    // active-operation timing fields.
                    it.copy(
                        phase = TransportPhase.CONNECTED,
                        activeOperation = null,
                        activeOperationStartedAtEpochMs = null,
                        activeOperationConnectingStartedAtEpochMs = null,
                        activeOperationCheckpointId = null,
                        // Time spent preparing before the connecting phase began
                        lastConnectPreparingDurationMs = if (operationStartedAt != null && connectingStartedAt != null) {
                            connectingStartedAt - operationStartedAt
                        } else {
                            null
                        },
                        lastConnectConnectingDurationMs = connectingStartedAt?.let { started -> now - started },
                        runtimeState = AndroidRuntimeStateSummary.CONNECTED,
                        lastFailure = null,
                        lastSuccessfulCandidateId = it.lastSelectedCandidateId,
                        lastSuccessfulTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        lastFailedTransport = null,
                        currentTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        lastConnectDurationMs = operationStartedAt?.let { started -> now - started },
                        lastTerminalResult = TransportTerminalResult.NONE,
                        lastCompletedOperationId = operation.operationId,
                        supervisionSessionId = UUID.randomUUID().toString(),
                        supervisionStatus = RuntimeSupervisionStatus.ACTIVE
                    )
                }
                val transportName = (
                    runtimeFacts.activeTransport
                        ?: stateStore.state.value.lastSelectedTransport
                )?.name?.lowercase() ?: "unknown"
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("transport_variant_success_$transportName", operation.operationId)
                )
                // The event type depends on the operation kind. The transport prefers the
                // runtime-reported variant over the selection.
                emitBackendDiagnosticEvent(
                    eventType = if (operation.kind == TransportOperationKind.RECONNECT) "reconnect_succeeded" else "connect_success",
                    transportVariant = runtimeFacts.activeTransport ?: stateStore.state.value.lastSelectedTransport
                )
            }

            // Also reached by a timed-out wait, because awaitConnectRuntimeResolution adds
            // "runtime_start_timeout" as the error.
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.STOPPED || runtimeFacts.rawError != null -> {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("runtime_connect_failed_$source", operation.operationId)
                )
                // The adapter's failure description is requested only when the runtime gave no raw
                // error of its own.
                val detailedFailureDetail = if (runtimeFacts.rawError != null) {
                    null
                } else {
                    runtimeAdapter.describeFailedStart()
                }
                // A stop requested while the runtime was still starting counts as a cancellation
                val pendingStartCancelled = runtimeFacts.stopRequestedDuringStart &&
                    runtimeFacts.rawError == null
                stateStore.update {
                    it.copy(
                        phase = TransportPhase.FAILED,
                        activeOperation = null,
                        activeOperationStartedAtEpochMs = null,
                        activeOperationConnectingStartedAtEpochMs = null,
                        activeOperationCheckpointId = null,
                        runtimeState = runtimeFacts.runtimeState,
                        lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                            rawReasonCode = runtimeFacts.rawError ?: "runtime_start_failed",
                            reasonCode = when {
                                pendingStartCancelled -> AndroidTransportFailureReasonCode.CANCELLED
                                runtimeFacts.tunnelVerificationFailed -> AndroidTransportFailureReasonCode.TUNNEL_VERIFICATION_FAILED
                                else -> null
                            },
                            detail = detailedFailureDetail
                        ),
                        lastFailedTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        currentTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        lastTerminalResult = if (pendingStartCancelled) {
                            TransportTerminalResult.CANCELLED
                        } else {
                            TransportTerminalResult.FAILED
                        },
                        lastCompletedOperationId = operation.operationId,
                        supervisionSessionId = null,
                        supervisionStatus = RuntimeSupervisionStatus.INACTIVE
                    )
                }
                val transportName = (
                    runtimeFacts.activeTransport
                        ?: stateStore.state.value.lastSelectedTransport
                )?.name?.lowercase() ?: "unknown"
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("transport_variant_failed_$transportName", operation.operationId)
                )
                // The error code prefers the classified code just written, then the classified
                // reason, then a fixed fallback.
                emitBackendDiagnosticEvent(
                    eventType = "connect_failure",
                    transportVariant = runtimeFacts.activeTransport ?: stateStore.state.value.lastSelectedTransport,
                    errorCode = stateStore.state.value.lastFailure?.classifiedReasonCode
                        ?: stateStore.state.value.lastFailure?.classifiedReason
                        ?: "runtime_start_failed"
                )
            }

            else -> {
                // Covers facts that are neither CONNECTED nor STOPPED and carry no error.
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("runtime_connect_indeterminate_$source", operation.operationId)
                )
                val indeterminateFailure = "runtime_facts_indeterminate"
                stateStore.update {
                    it.copy(
                        phase = TransportPhase.FAILED,
                        activeOperation = null,
                        activeOperationStartedAtEpochMs = null,
                        activeOperationConnectingStartedAtEpochMs = null,
                        runtimeState = runtimeFacts.runtimeState,
                        lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(indeterminateFailure),
                        lastFailedTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        currentTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        lastTerminalResult = TransportTerminalResult.FAILED,
                        lastCompletedOperationId = operation.operationId,
                        supervisionSessionId = null,
                        supervisionStatus = RuntimeSupervisionStatus.INACTIVE
                    )
                }
                emitBackendDiagnosticEvent(
                    eventType = "connect_failure",
                    transportVariant = runtimeFacts.activeTransport ?: stateStore.state.value.lastSelectedTransport,
                    errorCode = indeterminateFailure
                )
            }
        }
    }

    // Facts are final when the runtime is CONNECTED or STOPPED, or reports any error; STARTING
    // without an error keeps the wait going.
    private fun shouldFinalizeConnectOperation(runtimeFacts: AndroidRuntimeFacts): Boolean {
        return runtimeFacts.runtimeState == AndroidRuntimeStateSummary.CONNECTED ||
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.STOPPED ||
            runtimeFacts.rawError != null
    }

    // The grace window suits a runtime that is still plausibly starting: service up, state
    // STARTING, and no error.
    private fun shouldStartGraceWindow(runtimeFacts: AndroidRuntimeFacts): Boolean {
        return runtimeFacts.serviceRunning &&
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.STARTING &&
            runtimeFacts.rawError.isNullOrBlank()
    }

    // Recovery is considered for CONNECT and RECONNECT kinds that did not reach CONNECTED, and
    // only when the error classification allows a retry.
    private fun shouldAttemptRuntimeRecovery(
        operation: TransportOperation,
        runtimeFacts: AndroidRuntimeFacts
    ): Boolean {
        if (operation.kind != TransportOperationKind.CONNECT && operation.kind != TransportOperationKind.RECONNECT) {
            return false
        }
        if (runtimeFacts.runtimeState == AndroidRuntimeStateSummary.CONNECTED) {
            return false
        }
        return isRetryableRuntimeStartFailure(runtimeFacts)
    }


    // With no error, a retry is allowed only for a running service still STARTING. Errors naming
    // VPN permission, launch config, backend session or profile issuance are never retried.
    // Otherwise any marker substring allows a retry. For example, "Runtime start TIMED OUT"
    // lowercases to contain "timed out" and is retried, but "profile_issue_failed: timeout" is
    // not.
    private fun isRetryableRuntimeStartFailure(runtimeFacts: AndroidRuntimeFacts): Boolean {
        val normalizedError = runtimeFacts.rawError.orEmpty().lowercase()
        if (normalizedError.isBlank()) {
            return runtimeFacts.serviceRunning && runtimeFacts.runtimeState == AndroidRuntimeStateSummary.STARTING
        }
        if (
            normalizedError.contains("vpn_permission_required") ||
            normalizedError.contains("launch_config") ||
            normalizedError.contains("backend_session_required") ||
            normalizedError.contains("profile_issue_failed")
        ) {
            return false
        }
        return RETRYABLE_RUNTIME_START_ERROR_MARKERS.any { marker -> normalizedError.contains(marker) }
    }

    // Requires an active operation in CONNECTING or RETRYING, so a callback arriving during
    // PREPARING is rejected. A null checkpoint skips the ID match.
    private fun canAcceptRuntimeConnectedEvent(
        state: AndroidTransportState,
        checkpointId: String?,
    ): Boolean =
        state.activeOperation != null &&
            (state.phase == TransportPhase.CONNECTING || state.phase == TransportPhase.RETRYING) &&
            (checkpointId == null || checkpointId == state.activeOperationCheckpointId)

    // A null session ID matches any current session; a non-null one must equal the stored
    // supervisionSessionId.
    private fun canAcceptRuntimeLostEvent(
        state: AndroidTransportState,
        supervisionSessionId: String?,
    ): Boolean =
        state.supervisionStatus == RuntimeSupervisionStatus.ACTIVE &&
            state.phase == TransportPhase.CONNECTED &&
            (supervisionSessionId == null || supervisionSessionId == state.supervisionSessionId)

    // The event name goes to the lifecycle log, and the reason becomes lastIgnoredTransportEvent,
    // replacing any earlier value.
    private fun ignoreTransportEvent(
        eventName: String,
        operationId: String?,
        reason: String?,
    ) {
        stateStore.appendLifecycleEvent(TransportLifecycleEvent(eventName, operationId))
        stateStore.update { state -> state.copy(lastIgnoredTransportEvent = reason) }
        recordDiagnostics()
    }

    // Re-checks the runtime twice, 250 ms apart, before treating it as stopped.
    private suspend fun shouldInvalidateConnectedStateAfterRefresh(initialFacts: AndroidRuntimeFacts): Boolean {
        // Healthy initial facts never invalidate; only a stopped or missing service starts the
        // rechecks.
        if (initialFacts.serviceRunning && initialFacts.runtimeState != AndroidRuntimeStateSummary.STOPPED) {
            return false
        }
        // Any healthy recheck cancels the invalidation; two unhealthy rechecks, about 500 ms in
        // all, confirm the loss.
        repeat(CONNECTED_REFRESH_RECHECK_ATTEMPTS) {
            delay(CONNECTED_REFRESH_RECHECK_DELAY_MS)
            val facts = runtimeAdapter.currentFacts()
            if (facts.serviceRunning && facts.runtimeState != AndroidRuntimeStateSummary.STOPPED) {
                return false
            }
        }
        return true
    }
}
