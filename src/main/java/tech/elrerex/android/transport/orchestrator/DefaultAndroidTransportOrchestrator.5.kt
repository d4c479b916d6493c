package tech.elrerex.android.transport.orchestrator

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.elrerex.android.transport.diagnostics.AndroidConnectDiagnosticsSnapshot
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsBuilder
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureTaxonomy
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportCancellationTrigger
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.policy.AndroidPerformanceSignalPolicy
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator(
    private val stateStore: TransportStateStore,
    private val runtimeAdapter: AndroidRuntimeAdapter,
    private val diagnosticsBuilder: AndroidTransportDiagnosticsBuilder,
    private val orchestratorScope: CoroutineScope,
    /** How long to allow a stale operation to make no progress before the watchdog fires. */
    private val staleOperationTimeoutMs: Long,
    private val attemptRunner: ConnectAttemptRunner,
) : AndroidTransportOrchestrator {

    override fun reportRuntimeLostAfterConnected(rawError: String?, supervisionSessionId: String?) {
        val current = stateStore.state.value
        val activeOperationId = current.activeOperation?.operationId

        // Events from an old supervision session or an unexpected state are logged and dropped, so
        // they cannot fail a newer connection.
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
        // The penalty is recorded inside the same update, so the new candidate sets are computed
        // from the state being replaced.
        stateStore.update { state ->
            val signalSnapshot = AndroidPerformanceSignalPolicy.recordFailurePenalty(
                state = state,
                reasonCode = AndroidTransportFailureReasonCode.RUNTIME_LOST_AFTER_CONNECTED,
                candidateId = state.lastSelectedCandidateId,
            )
            state.copy(
                phase = TransportPhase.FAILED,
                activeOperation = null,
                runtimeStateSummary = AndroidRuntimeStateSummary.STOPPED,
                lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                    rawReasonCode = rawError ?: "runtime_lost_after_connected",
                    reasonCode = AndroidTransportFailureReasonCode.RUNTIME_LOST_AFTER_CONNECTED,
                ),
                currentTransport = state.lastSelectedTransport,
                activeTransport = state.lastSelectedTransport,
                terminalResult = TransportTerminalResult.FAILED,
                lastOperationId = activeOperationId,
                supervisionStatus = RuntimeSupervisionStatus.LOST,
                lastFailureReason = "runtime_lost_after_connected",
                timeoutPenaltyCandidateIds = signalSnapshot.timeoutPenaltyCandidateIds,
                unstableCandidateIds = signalSnapshot.unstableCandidateIds,
                failureClassification = null,
            )
        }
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "transport_variant_failed_${current.lastSelectedTransport?.name?.lowercase() ?: "unknown"}",
                operationId = activeOperationId,
            ),
        )
        recordDiagnostics()
    }

    override fun prepareVpnPermissionIntent(): Intent? {
        return runtimeAdapter.prepareVpnPermissionIntent()
    }

    override suspend fun recordPreConnectEvent(eventType: String, errorCode: String?) {
        emitBackendDiagnosticEvent(eventType, null, errorCode)
    }

    override fun diagnostics(): AndroidConnectDiagnosticsSnapshot {
        return diagnosticsBuilder.build(stateStore.state.value)
    }

    private suspend fun performCancellation(trigger: TransportCancellationTrigger) {
        val current = stateStore.state.value
        val activeOperationId = current.activeOperation?.operationId
        // A cancel is ignored only when nothing can be running: no operation, IDLE and inactive
        // supervision. A connected session with no active operation is still stopped.
        if (activeOperationId == null && current.phase == TransportPhase.IDLE && current.supervisionStatus == RuntimeSupervisionStatus.INACTIVE) {
            ignoreTransportEvent(
                eventName = "cancel_ignored_no_active_operation",
                operationId = null,
                reason = "no_active_operation_to_cancel",
            )
            return
        }
        // The runtime is stopped before any state change, so the new state can use the runtime and
        // transport the adapter reports after stopping.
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
        stateStore.update { state ->
            state.copy(
                phase = TransportPhase.IDLE,
                activeOperation = null,
                runtimeStateSummary = runtimeFacts.runtimeState,
                activeTransport = runtimeFacts.activeTransport ?: state.currentTransport,
                lastFailure = if (trigger == TransportCancellationTrigger.DISCONNECT) {
                    null
                } else {
                    AndroidTransportFailureTaxonomy.toFailureSummary(
                        rawReasonCode = trigger.name.lowercase(),
                        reasonCode = AndroidTransportFailureReasonCode.CANCELLED,
                    )
                },
                lastFailureReason = null,
                terminalResult = if (trigger == TransportCancellationTrigger.DISCONNECT) {
                    TransportTerminalResult.DISCONNECTED
                } else {
                    TransportTerminalResult.CANCELLED
                },
                lastOperationId = activeOperationId,
                cancellationSource = trigger,
                supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                failureClassification = null,
            )
        }
        // The backend only hears about cancels that interrupted an operation, not stops of an
        // already settled session.
        if (activeOperationId != null) {
            emitBackendDiagnosticEvent(
                "connect_failure",
                current.lastSelectedTransport,
                "CANCELLED",
            )
        }
        recordDiagnostics()
    }

    private fun prepareRecoveryBaselineIfNeeded() {
        val current = stateStore.state.value
        // Recovery cleanup only runs from FAILED; any other phase is left as it is.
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
            val nextSignals = if (state.lastFailure == null || failedReasonCode == null) {
                AndroidPerformanceSignalPolicy.snapshot(state)
            } else {
                AndroidPerformanceSignalPolicy.recordFailurePenalty(
                    state = state,
                    reasonCode = failedReasonCode,
                    candidateId = state.lastSelectedCandidateId,
                )
            }
            // lastFailure is not cleared here, so the previous failure stays visible in
            // diagnostics after the reset to IDLE.
            state.copy(
                phase = TransportPhase.IDLE,
                activeOperation = null,
                runtimeStateSummary = AndroidRuntimeStateSummary.STOPPED,
                activeTransport = null,
                lastFailureReason = null,
                supervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                timeoutPenaltyCandidateIds = nextSignals.timeoutPenaltyCandidateIds,
                unstableCandidateIds = nextSignals.unstableCandidateIds,
                failureClassification = null,
            )
        }
        recordDiagnostics()
    }

    private fun canStartNewOperation(kind: TransportOperationKind): Boolean {
        val current = stateStore.state.value
        val allowed = when (current.phase) {
            TransportPhase.PREPARING,
            TransportPhase.CONNECTING,
            -> false

            // While CONNECTED only a reconnect may start. While RETRYING, a reconnect is accepted
            // only if the retry is waiting for the network.
            TransportPhase.CONNECTED -> kind == TransportOperationKind.RECONNECT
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
            // A rejection only records OPERATION_IN_PROGRESS. The phase and the active operation
            // stay as they were.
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
        orchestratorScope.launch {
            // The delay runs from when the watchdog is armed and is not reset by progress. With a
            // 30000 ms timeout, an operation armed at t=0 is checked once, at t=30000.
            kotlinx.coroutines.delay(staleOperationTimeoutMs)
            val active = stateStore.state.value.activeOperation
            // Comparing ids keeps a watchdog from acting on a newer operation that started after
            // this one ended.
            if (active?.operationId == operationId) {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent(
                        name = "stale_operation_watchdog_fired",
                        operationId = operationId,
                    ),
                )
                // The predicate and the update re-check the operation id because the operation can
                // finish, or be replaced, while the runner is stopping; a later operation must
                // never be failed by an older watchdog.
                attemptRunner.stop({ stateStore.state.value.activeOperation?.operationId == operationId }) {
                    // Only fail the operation if it is still the one the watchdog was armed for.
                    stateStore.update { state ->
                        when {
                            // The operation already ended or was replaced, so the state is
                            // returned untouched.
                            state.activeOperation?.operationId != operationId -> state
                            else -> {
                                // A watchdog expiry is reported under the TUNNEL_START_FAILED
                                // reason code, with "stale_operation_watchdog" kept as the raw
                                // code to tell it apart.
                                state.copy(
                                    phase = TransportPhase.FAILED,
                                    runtimeStateSummary = AndroidRuntimeStateSummary.STOPPED,
                                    lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                                        rawReasonCode = "stale_operation_watchdog",
                                        reasonCode = AndroidTransportFailureReasonCode.TUNNEL_START_FAILED,
                                    ),
                                    activeOperation = null,
                                    lastOperationId = operationId,
                                )
                            }
                        }
                    }
                    recordDiagnostics()
                }
            }
        }
    }
}
