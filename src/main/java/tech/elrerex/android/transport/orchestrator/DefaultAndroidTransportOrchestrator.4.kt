package tech.elrerex.android.transport.orchestrator

import java.util.UUID
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportCancellationTrigger
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator(
    private val stateStore: TransportStateStore,
    private val runtimeAdapter: AndroidRuntimeAdapter,
    private val nowEpochMs: () -> Long,
    private val attemptRunner: ConnectAttemptRunner,
) : AndroidTransportOrchestrator {
    override suspend fun disconnect() {
        attemptRunner.stop {
            performCancellation(TransportCancellationTrigger.DISCONNECT)
        }
    }

    override suspend fun logoutCancel() {
        attemptRunner.stop {
            performCancellation(TransportCancellationTrigger.LOGOUT)
        }
    }

    override suspend fun onAppForegrounded() {
        reconcileRuntimeFacts(source = "app_foregrounded")
    }

    override suspend fun onProcessRestored() {
        // The operation id is read before reconciliation, so the event is tagged with the
        // operation active at restore.
        val operationId = stateStore.state.value.activeOperation?.operationId
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "process_restored_runtime_reconciliation_requested",
                operationId = operationId,
            ),
        )
        reconcileRuntimeFacts(source = "process_restored")
    }

    override suspend fun refreshRuntimeFacts() {
        reconcileRuntimeFacts(source = "manual_refresh")
    }

    private suspend fun reconcileRuntimeFacts(source: String) {
        // While a connect attempt is running, reconciliation only records diagnostics and leaves
        // runtime facts unapplied, so state stays with the attempt.
        if (attemptRunner.isRunning()) {
            recordDiagnostics()
            return
        }
        runtimeAdapter.currentFacts().also { runtimeFacts ->
            val stateBeforeRecovery = stateStore.state.value
            val activeOperationId = stateBeforeRecovery.activeOperation?.operationId
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "runtime_facts_refreshed_$source",
                    operationId = activeOperationId,
                ),
            )
            if (shouldRecoverConnectedSession(stateBeforeRecovery, runtimeFacts)) {
                recoverConnectedSessionFromRuntime(stateBeforeRecovery, runtimeFacts, source)
                recordDiagnostics()
                return
            }
            // Every case except CONNECTED with the service stopped or the runtime STOPPED is
            // handled inside this block. Only that case reaches the invalidation check below.
            if (
                stateBeforeRecovery.phase != TransportPhase.CONNECTED ||
                (runtimeFacts.serviceRunning && runtimeFacts.runtimeState != AndroidRuntimeStateSummary.STOPPED)
            ) {
                // With the phase IDLE and no owned operation, a running service is not adopted as
                // a session. The phase stays IDLE, and only runtime state, transport and an error
                // code are recorded.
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
                            connectErrorCode = "runtime_running_without_owned_transport_session",
                        )
                    }
                    recordDiagnostics()
                    return
                }
                val currentOperation = stateBeforeRecovery.activeOperation
                // An in-flight PREPARING, CONNECTING or RETRYING operation is finalized from
                // runtime facts only when no attempt is running and the facts qualify.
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
                // On this fallback path only runtime state and transport are refreshed, and the
                // phase is untouched. A null activeTransport keeps the previous transport.
                stateStore.update { current ->
                    current.copy(
                        runtimeState = runtimeFacts.runtimeState,
                        currentTransport = runtimeFacts.activeTransport ?: current.currentTransport,
                    )
                }
                recordDiagnostics()
                return
            }

            val shouldInvalidateConnectedState = shouldInvalidateConnectedStateAfterRefresh(runtimeFacts)
            // A mismatch judged transient keeps the CONNECTED phase and only records an error
            // code.
            if (!shouldInvalidateConnectedState) {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent(
                        name = "runtime_connected_refresh_mismatch_ignored",
                        operationId = activeOperationId,
                    ),
                )
                stateStore.update { current ->
                    current.copy(
                        connectErrorCode = "transient_connected_refresh_mismatch",
                    )
                }
                recordDiagnostics()
                return
            }

            // When the runtime supplies no rawError, a fixed reason code is reported instead.
            reportRuntimeLostAfterConnected(
                rawError = runtimeFacts.rawError ?: "runtime_refresh_detected_service_not_running",
                supervisionSessionId = stateBeforeRecovery.supervisionSessionId,
            )
        }
    }

    override fun markRuntimeConnected(checkpointId: String?) {
        // While an attempt runs, a connected event is dropped silently, unlike the stale case
        // below, which logs an ignore event.
        if (attemptRunner.isRunning()) return
        val stateBeforeConnected = stateStore.state.value
        val operationId = stateBeforeConnected.activeOperation?.operationId
        if (!canAcceptRuntimeConnectedEvent(stateBeforeConnected, checkpointId)) {
            ignoreTransportEvent(
                eventName = "runtime_connected_ignored",
                operationId = operationId,
                reason = "stale_or_invalid_runtime_connected",
            )
            return
        }

        // Each accepted connected event starts a new supervision session with a fresh random id.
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
        // Latency is null when no start time is stored. For example, a start at 1000 and now at
        // 3500 gives 2500 ms.
        stateStore.update { current ->
            current.copy(
                phase = TransportPhase.CONNECTED,
                transportState = null,
                operationStatus = null,
                operationCancellable = null,
                runtimeState = AndroidRuntimeStateSummary.CONNECTED,
                lastSelectedCandidateId = current.lastSelectedCandidateId,
                lastSelectedTransport = current.lastSelectedTransport,
                fallbackReason = null,
                currentTransport = current.lastSelectedTransport,
                lastError = null,
                connectLatencyMs = current.activeOperationStartedAtEpochMs?.let { nowEpochMs() - it },
                terminalResult = TransportTerminalResult.NONE,
                activeOperationId = operationId,
                supervisionSessionId = supervisionSessionId,
                supervisionStatus = RuntimeSupervisionStatus.ACTIVE,
                connectErrorCode = null,
            )
        }
        // The name is built from the state after the update, using the lowercased transport enum
        // name, or "unknown" when none is selected.
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "transport_variant_success_${stateStore.state.value.lastSelectedTransport?.name?.lowercase() ?: "unknown"}",
                operationId = operationId,
            ),
        )
        recordDiagnostics()
    }

}
