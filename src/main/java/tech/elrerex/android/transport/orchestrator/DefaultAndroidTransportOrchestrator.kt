package tech.elrerex.android.transport.orchestrator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import tech.elrerex.android.backend.BackendProfileAccess
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsBuilder
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsHistory
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionPolicy
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionResult
import tech.elrerex.android.transport.policy.AndroidReconnectStrategy
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.runtime.network.NetworkChangeEventBus
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator(
    internal val stateStore: TransportStateStore,
    internal val runtimeAdapter: AndroidRuntimeAdapter,
    private val diagnosticsBuilder: AndroidTransportDiagnosticsBuilder,
    private val diagnosticsHistory: AndroidTransportDiagnosticsHistory,
    private val backendProfileGateway: BackendProfileAccess? = null,
    private val orchestratorScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val staleOperationTimeoutMs: Long = STALE_OPERATION_TIMEOUT_MS,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
) : AndroidTransportOrchestrator {
    private val attemptRunner = ConnectAttemptRunner()

    private companion object {
        // At 150 ms per attempt, 130 attempts span 19,500 ms of waiting.
        const val CONNECT_RUNTIME_WAIT_ATTEMPTS = 130
        const val CONNECT_RUNTIME_WAIT_INTERVAL_MS = 150L
        const val CONNECTED_REFRESH_RECHECK_ATTEMPTS = 2
        const val CONNECTED_REFRESH_RECHECK_DELAY_MS = 250L
        const val CONNECT_RUNTIME_RECOVERY_RESTART_DELAY_MS = 600L
        const val CONNECT_RUNTIME_GRACE_ATTEMPTS = 3
        const val CONNECT_RUNTIME_GRACE_INTERVAL_MS = 300L
        const val MIN_RECOVERY_RETRY_WAIT_MS = 1500L
        const val RECOVERY_RETRY_MARGIN_MS = 1000L
        const val STALE_OPERATION_TIMEOUT_MS = 45_000L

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

    // The subscription starts at construction and runs in orchestratorScope. The default
    // SupervisorJob keeps one failed child from cancelling the others.
    init {
        subscribeToNetworkChanges()
    }

    private fun subscribeToNetworkChanges() {
        orchestratorScope.launch {
            NetworkChangeEventBus.events
                .onEach(::handleNetworkAvailabilityChange)
                .collect()
        }
    }

    // Availability changes are handled only in two cases: loss while CONNECTED and restoration
    // while parked by this same handler. All other phases return without touching state.
    internal suspend fun handleNetworkAvailabilityChange(available: Boolean) {
        val phase = stateStore.state.value.phase
        if (!available) {
            if (phase != TransportPhase.CONNECTED) {
                return
            }
            val operation = stateStore.state.value.activeOperation
            // The event is appended before the phase changes, so the operation id is read from the
            // connection that was live when the network dropped.
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    kind = "network_availability_lost",
                    operationId = operation?.operationId,
                ),
            )
            // Park the connection until the network comes back instead of failing it.
            stateStore.update { current ->
                current.copy(
                    phase = TransportPhase.RETRYING,
                    lastReconnectTrigger = "waiting_for_network",
                    lastReconnectReason = "network_availability_wait",
                )
            }
            // The runtime is signalled only after the state shows RETRYING with the
            // "waiting_for_network" trigger, which restoration later checks.
            runtimeAdapter.signalNetworkWaiting()
            recordDiagnostics()
            return
        }

        if (phase != TransportPhase.RETRYING) {
            return
        }
        val reconnectTrigger = stateStore.state.value.lastReconnectTrigger
        // Only a retry this handler parked is resumed. A RETRYING state with any other trigger
        // belongs to another reconnect path, so restoring the network leaves it alone.
        if (reconnectTrigger != "waiting_for_network") {
            return
        }
        val operation = stateStore.state.value.activeOperation
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                kind = "network_availability_restored",
                operationId = operation?.operationId,
            ),
        )
        reconnect(AndroidReconnectTrigger.NETWORK_CHANGED)
    }

    private fun appendTransportSwitchHistory(
        state: AndroidTransportState,
        selectedTransport: AndroidTransportVariant?,
    ): List<String> {
        if (selectedTransport == null) {
            return state.transportSwitchHistory
        }
        // The last successful transport takes precedence over the current one as the "from" side
        // of the label.
        val previousTransport = state.lastSuccessfulTransport ?: state.currentTransport
        val label = when {
            previousTransport == null -> selectedTransport.name
            previousTransport == selectedTransport -> selectedTransport.name
            else -> "${previousTransport.name} -> ${selectedTransport.name}"
        }
        // distinct keeps the first occurrence, so a repeated label is not moved to the end. With
        // history [A, B] and label A, the result stays [A, B]. The list is then capped at the
        // newest 6 entries.
        return (state.transportSwitchHistory + label)
            .distinct()
            .takeLast(6)
    }

    private fun resolveReconnectSelection(
        reconnectStrategy: AndroidReconnectStrategy,
        reconnectTrigger: AndroidReconnectTrigger,
    ): Pair<AndroidCandidateSelectionResult, tech.elrerex.android.transport.policy.AndroidTransportFallbackDecision> {
        val snapshot = stateStore.state.value
        val availableCandidates =
            AndroidCandidateSelectionPolicy.defaultCandidates(reconnectStrategy)
        // The classified reason code is preferred over the classified reason text when describing
        // the last failure.
        val fallbackDecision = tech.elrerex.android.transport.policy.AndroidTransportFallbackPolicy.evaluate(
            tech.elrerex.android.transport.policy.AndroidTransportFallbackDecisionContext(
                failureReason = snapshot.lastFailure?.classifiedReasonCode
                    ?: snapshot.lastFailure?.classifiedReason,
                currentCandidateId = snapshot.lastSelectedCandidateId,
                currentTransport = snapshot.lastSelectedTransport,
                availableCandidates = availableCandidates,
                reconnectStrategy = reconnectStrategy,
            ),
        )
        val baseSelection = AndroidCandidateSelectionPolicy.selectCandidate(
            androidCandidateSelectionContext(
                operationKind = TransportOperationKind.RECONNECT,
                reconnectTrigger = reconnectTrigger,
                availableCandidates = availableCandidates,
            ),
        )
        val selectedCandidate = fallbackDecision.selectedCandidate
        // The fallback decision replaces the base selection only when it asks to switch and names
        // a candidate. Otherwise the base selection is returned with the decision attached.
        return if (fallbackDecision.shouldSwitchTransport && selectedCandidate != null) {
            AndroidCandidateSelectionResult(
                selectedCandidate = selectedCandidate,
                avoidedCandidateIds = baseSelection.avoidedCandidateIds.filterNot {
                    it == selectedCandidate.candidateId
                },
                decisionReason = fallbackDecision.decisionReason,
            ) to fallbackDecision
        } else {
            baseSelection to fallbackDecision
        }
    }

    override suspend fun connect(requestedRegionCode: String) {
        // Connects go through attemptRunner rather than calling connectOwned directly.
        attemptRunner.run {
            connectOwned(requestedRegionCode = requestedRegionCode)
        }
    }

}
