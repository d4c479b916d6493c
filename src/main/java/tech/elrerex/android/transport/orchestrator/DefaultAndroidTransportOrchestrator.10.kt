package tech.elrerex.android.transport.orchestrator

import java.util.UUID
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureTaxonomy
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperation
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.state.TransportStateStore

/**
 * nowEpochMs is the only clock used for durations, so replacing it controls every timing value
 * written here.
 */
class DefaultAndroidTransportOrchestrator(
    override val stateStore: TransportStateStore,
    override val runtimeAdapter: AndroidRuntimeAdapter,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() }
) : AndroidTransportOrchestrator {

    private suspend fun applyConnectRuntimeFacts(
        operation: TransportOperation,
        runtimeFacts: AndroidRuntimeFacts,
        source: String
    ) {
        // Runs before any lifecycle event or state write for this operation.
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
                    // The clock is read inside the update block, so every duration is measured at
                    // the moment the state is written.
                    val now = nowEpochMs()
                    val operationStartedAt = it.activeOperationStartedAtEpochMs
                    val connectingStartedAt = it.activeOperationConnectingStartedAtEpochMs
                    // Every successful connect gets a fresh runtimeSessionId and clears all
                    // active-operation timing fields.
                    it.copy(
                        phase = TransportPhase.CONNECTED,
                        activeOperationKind = null,
                        activeOperationStartedAtEpochMs = null,
                        activeOperationConnectingStartedAtEpochMs = null,
                        activeOperationDeadlineEpochMs = null,
                        // Time spent preparing before the connecting phase began
                        lastPreparingDurationMs = if (operationStartedAt != null && connectingStartedAt != null) {
                            // Example: started at 1000, connecting at 1400 and now 2500 gives 400
                            // ms preparing, 1100 ms connecting and 1500 ms connect in total.
                            connectingStartedAt - operationStartedAt
                        } else {
                            null
                        },
                        lastConnectingDurationMs = connectingStartedAt?.let { started -> now - started },
                        runtimeState = AndroidRuntimeStateSummary.CONNECTED,
                        lastFailure = null,
                        lastConnectedCandidateId = it.lastSelectedCandidateId,
                        lastConnectedTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        lastFailedTransport = null,
                        activeTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        runtimeProblem = null,
                        lastConnectDurationMs = operationStartedAt?.let { started -> now - started },
                        terminalResult = TransportTerminalResult.NONE,
                        activeOperationId = operation.operationId,
                        runtimeSessionId = UUID.randomUUID().toString(),
                        runtimeSupervisionStatus = RuntimeSupervisionStatus.ACTIVE,
                        runtimeWarning = null
                    )
                }
                // Read after the update, so the fallback uses the stored lastSelectedTransport.
                // "unknown" is used when neither transport is known.
                val transportName = (
                    runtimeFacts.activeTransport
                        ?: stateStore.state.value.lastSelectedTransport
                )?.name?.lowercase() ?: "unknown"
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("transport_variant_success_$transportName", operation.operationId)
                )
                // RECONNECT operations report "reconnect_succeeded". Every other kind reports
                // "connect_success".
                emitBackendDiagnosticEvent(
                    source = if (operation.kind == TransportOperationKind.RECONNECT) "reconnect_succeeded" else "connect_success",
                    variant = runtimeFacts.activeTransport ?: stateStore.state.value.lastSelectedTransport
                )
            }

            // Checked only after CONNECTED, so a CONNECTED report that also carries a rawError
            // still counts as success. Otherwise STOPPED, or any non-null rawError, even a blank
            // one, ends the operation as a failure.
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.STOPPED || runtimeFacts.rawError != null -> {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("runtime_connect_failed_$source", operation.operationId)
                )
                // The adapter is asked for a start-failure description only when the runtime gave
                // no rawError. With a rawError the failure detail stays null.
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
                        activeOperationKind = null,
                        activeOperationStartedAtEpochMs = null,
                        activeOperationConnectingStartedAtEpochMs = null,
                        activeOperationDeadlineEpochMs = null,
                        runtimeState = runtimeFacts.runtimeState,
                        lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                            rawFailure = runtimeFacts.rawError ?: "runtime_start_failed",
                            explicitReason = when {
                                // Cancellation wins over a tunnel verification failure. It never
                                // applies when rawError is set, because pendingStartCancelled
                                // requires rawError to be null.
                                pendingStartCancelled -> AndroidTransportFailureReasonCode.CANCELLED
                                runtimeFacts.tunnelVerificationFailed -> AndroidTransportFailureReasonCode.TUNNEL_VERIFICATION_FAILED
                                else -> null
                            },
                            detail = detailedFailureDetail
                        ),
                        lastFailedTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        activeTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        runtimeProblem = runtimeFacts.rawError,
                        terminalResult = if (pendingStartCancelled) {
                            TransportTerminalResult.CANCELLED
                        } else {
                            TransportTerminalResult.FAILED
                        },
                        activeOperationId = operation.operationId,
                        runtimeSessionId = null,
                        runtimeSupervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                        runtimeWarning = null
                    )
                }
                val transportName = (
                    runtimeFacts.activeTransport
                        ?: stateStore.state.value.lastSelectedTransport
                )?.name?.lowercase() ?: "unknown"
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("transport_variant_failed_$transportName", operation.operationId)
                )
                // The reason is read after the update so it reflects the summary just stored. The
                // code comes first, then the classified reason, then the raw default.
                emitBackendDiagnosticEvent(
                    source = "connect_failure",
                    variant = runtimeFacts.activeTransport ?: stateStore.state.value.lastSelectedTransport,
                    reason = stateStore.state.value.lastFailure?.classifiedReasonCode
                        ?: stateStore.state.value.lastFailure?.classifiedReason
                        ?: "runtime_start_failed"
                )
            }

            else -> {
                // Reached when the facts show neither CONNECTED, STOPPED nor an error, yet the
                // connect operation is still closed as FAILED.
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent("runtime_connect_indeterminate_$source", operation.operationId)
                )
                // The same string serves as both the stored failure and the diagnostic reason, so
                // the two always agree.
                val indeterminateFailure = "runtime_facts_indeterminate"
                stateStore.update {
                    it.copy(
                        phase = TransportPhase.FAILED,
                        activeOperationKind = null,
                        activeOperationStartedAtEpochMs = null,
                        activeOperationConnectingStartedAtEpochMs = null,
                        runtimeState = runtimeFacts.runtimeState,
                        lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(indeterminateFailure),
                        lastFailedTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        activeTransport = runtimeFacts.activeTransport
                            ?: it.lastSelectedTransport,
                        terminalResult = TransportTerminalResult.FAILED,
                        activeOperationId = operation.operationId,
                        runtimeSessionId = null,
                        runtimeSupervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                        runtimeWarning = null
                    )
                }
                emitBackendDiagnosticEvent(
                    source = "connect_failure",
                    variant = runtimeFacts.activeTransport ?: stateStore.state.value.lastSelectedTransport,
                    reason = indeterminateFailure
                )
            }
        }
    }

    // Must match the first two branches of applyConnectRuntimeFacts: CONNECTED, STOPPED or any
    // non-null rawError is final. Every other state, STARTING included, is not.
    private fun shouldFinalizeConnectOperation(runtimeFacts: AndroidRuntimeFacts): Boolean {
        return runtimeFacts.runtimeState == AndroidRuntimeStateSummary.CONNECTED ||
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.STOPPED ||
            runtimeFacts.rawError != null
    }

    // Unlike shouldFinalizeConnectOperation, a blank rawError does not count as an error here, so
    // an empty message still allows the grace window while STARTING.
    private fun shouldStartGraceWindow(runtimeFacts: AndroidRuntimeFacts): Boolean {
        return runtimeFacts.serviceRunning &&
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.STARTING &&
            runtimeFacts.rawError.isNullOrBlank()
    }

    // Recovery is considered only for CONNECT and RECONNECT operations, and never once the runtime
    // reports CONNECTED.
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

}
