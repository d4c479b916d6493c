package tech.elrerex.android.transport.orchestrator

import java.util.UUID
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperation
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.policy.AndroidAdaptiveConnectPolicy
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionPolicy
import tech.elrerex.android.transport.policy.AndroidConnectDecisionContext
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator(
    private val stateStore: TransportStateStore,
    private val runtimeAdapter: AndroidRuntimeAdapter,
    private val nowEpochMs: () -> Long,
    private val attemptRunner: ConnectAttemptRunner,
) : AndroidTransportOrchestrator {

    /**
     * Connect flow: PREPARING, then optional backend profile issuance, then CONNECTING and runtime
     * start. Every event and state write carries the new operation's id.
     */
    private suspend fun connectOwned(requestedRegionCode: String) {
        recoverStaleOperationIfNeeded()
        prepareRecoveryBaselineIfNeeded()
        // Checked only after stale recovery and baseline preparation. When refused, it returns
        // before any event or state change.
        if (!canStartNewOperation(TransportOperationKind.CONNECT)) {
            return
        }

        // Read before the PREPARING update below clears lastFailure, because the strategy depends
        // on the previous failure.
        val currentStateBeforeStart = stateStore.state.value
        // AndroidTransportFailureReasonCode.valueOf throws if a stored classifiedReasonCode is not
        // an enum constant name. Only the code "RUNTIME_LOST_AFTER_CONNECTED" counts as transient.
        // A previous FAILED terminal result marks a cold start after an unexpected exit.
        val reconnectStrategy = AndroidAdaptiveConnectPolicy.selectStrategy(
            AndroidConnectDecisionContext(
                operationKind = TransportOperationKind.CONNECT,
                lastFailureReasonCode = currentStateBeforeStart.lastFailure?.classifiedReasonCode
                    ?.let(AndroidTransportFailureReasonCode::valueOf),
                lastFailureTransient = currentStateBeforeStart.lastFailure?.classifiedReasonCode == "RUNTIME_LOST_AFTER_CONNECTED",
                restoredRuntimeState = currentStateBeforeStart.runtimeState,
                coldStartAfterUnexpectedExit = currentStateBeforeStart.lastTerminalResult == TransportTerminalResult.FAILED,
            ),
        )
        val candidateSelection = AndroidCandidateSelectionPolicy.selectCandidate(
            androidCandidateSelectionContext(
                kind = TransportOperationKind.CONNECT,
                trigger = null,
            ),
        )
        val operation = TransportOperation(
            operationId = UUID.randomUUID().toString(),
            kind = TransportOperationKind.CONNECT,
        )
        val selectedCheckpointId = UUID.randomUUID().toString()
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                type = "connect_requested",
                operationId = operation.operationId,
            ),
        )
        // Clears per-attempt timing, diagnostics, failure, reconnect and backend fields so nothing
        // from an earlier attempt leaks into this one. lastTerminalResult is reset later, at
        // CONNECTING.
        stateStore.update {
            it.copy(
                phase = TransportPhase.PREPARING,
                activeOperation = operation,
                selectedCheckpointId = selectedCheckpointId,
                candidateValidityEpochMs = nowEpochMs(),
                lastConnectStartedAtEpochMs = null,
                connectedAtEpochMs = null,
                lastHealthCheckAtEpochMs = null,
                runtimeDiagnostics = emptyMap(),
                lastFailure = null,
                reconnectStrategy = reconnectStrategy.name.lowercase(),
                reconnectTrigger = null,
                reconnectReason = null,
                selectedCandidateId = candidateSelection.selectedCandidate?.candidateId,
                selectedTransportVariant = candidateSelection.selectedCandidate?.transportVariant,
                selectionReason = candidateSelection.selectionReason,
                avoidedCandidateIds = candidateSelection.avoidedCandidateIds,
                transportSwitchReason = null,
                transportSwitchHistory = appendTransportSwitchHistory(
                    it,
                    candidateSelection.selectedCandidate?.transportVariant,
                ),
                lastTransportSwitchAtEpochMs = null,
                backendProfileId = null,
                backendRegionCode = null,
                runtimeSupervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                runtimeSupervisionDetail = null,
            )
        }
        // The enum name in lowercase, so VLESS_REALITY gives
        // "transport_variant_selected_vless_reality". With no candidate the event reads
        // "transport_variant_selected_unknown".
        val selectedTransportVariantLabel = candidateSelection.selectedCandidate?.transportVariant
            ?.name
            ?.lowercase()
            ?: "unknown"
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                type = "transport_variant_selected_$selectedTransportVariantLabel",
                operationId = operation.operationId,
            ),
        )
        // Scheduled once the operation is stored as active, keyed by its id.
        scheduleStaleOperationWatchdog(operation.operationId)
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                type = "runtime_start_requested",
                operationId = operation.operationId,
            ),
        )
        emitBackendDiagnosticEvent(
            eventName = "connect_attempt",
            variant = candidateSelection.selectedCandidate?.transportVariant,
            regionCode = requestedRegionCode,
        )
        // The runtime and profile need a concrete variant, so VLESS_REALITY is used when no
        // candidate was selected. The stored variant fields and the diagnostic event keep the
        // candidate value, which can be null.
        val selectedTransportVariant = candidateSelection.selectedCandidate?.transportVariant
            ?: AndroidTransportVariant.VLESS_REALITY
        // On false, the flow ends here and the runtime is never started.
        if (!maybeIssueBackendProfile(
                operation = operation,
                transportVariant = selectedTransportVariant,
                requestedRegionCode = requestedRegionCode,
            )
        ) {
            return
        }
        // Re-checked after the profile step, before the state moves to CONNECTING.
        ensureOperationCurrent(operation)
        stateStore.update {
            it.copy(
                phase = TransportPhase.CONNECTING,
                lastConnectStartedAtEpochMs = nowEpochMs(),
                runtimeState = AndroidRuntimeStateSummary.STARTING,
                lastFailure = null,
                activeTransportVariant = candidateSelection.selectedCandidate?.transportVariant,
                transportSwitchReason = null,
                lastTerminalResult = TransportTerminalResult.NONE,
            )
        }
        val runtimeFactsAfterStart = runtimeAdapter.startRuntime(transport = selectedTransportVariant)
        // Facts returned by startRuntime are resolved before they are applied, both tagged
        // "connect_flow".
        val effectiveRuntimeFactsAfterStart = resolveConnectRuntimeFacts(
            operation = operation,
            transportVariant = selectedTransportVariant,
            initialFacts = runtimeFactsAfterStart,
            source = "connect_flow",
        )
        applyConnectRuntimeFacts(
            operation = operation,
            runtimeFacts = effectiveRuntimeFactsAfterStart,
            source = "connect_flow",
        )
        recordDiagnostics()
    }

    override suspend fun reconnect(
        explicitTrigger: AndroidReconnectTrigger?,
        requestedRegionCode: String,
    ) {
        // Reconnect goes through attemptRunner rather than running directly.
        attemptRunner.run {
            reconnectOwned(
                explicitTrigger = explicitTrigger,
                requestedRegionCode = requestedRegionCode,
            )
        }
    }

}
