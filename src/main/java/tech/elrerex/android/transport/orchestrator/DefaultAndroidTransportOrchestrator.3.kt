package tech.elrerex.android.transport.orchestrator

import java.util.UUID
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperation
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.policy.AndroidReconnectDecisionContext
import tech.elrerex.android.transport.policy.AndroidReconnectPolicy
import tech.elrerex.android.transport.policy.AndroidReconnectStrategy
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator(
    private val runtimeAdapter: AndroidRuntimeAdapter,
    private val stateStore: TransportStateStore,
    private val nowEpochMs: () -> Long
) : AndroidTransportOrchestrator {

    // Reconnect flow: picks a strategy, records the operation, restarts the runtime and
    // applies the resulting runtime facts.
    private suspend fun reconnectOwned(explicitTrigger: AndroidReconnectTrigger?, requestedRegionCode: String?) {
        // Stale recovery and baseline preparation run before the gate, so canStartNewOperation
        // judges the state they leave behind.
        recoverStaleOperationIfNeeded()
        prepareRecoveryBaselineIfNeeded()
        if (!canStartNewOperation(TransportOperationKind.RECONNECT)) return

        // The failure and terminal result are read before the update below resets both to null;
        // classifying the trigger after that update would always see an empty history.
        val before = stateStore.state.value
        // valueOf throws IllegalArgumentException unless the stored reason code exactly matches an
        // AndroidTransportFailureReasonCode name, so a null failure is the only way to get a null
        // code here.
        val lastFailureCode = before.lastFailure?.classifiedReasonCode?.let(AndroidTransportFailureReasonCode::valueOf)
        val trigger = AndroidReconnectPolicy.classifyTrigger(lastFailureCode, before.lastTerminalResult, explicitTrigger)
        val strategy = AndroidReconnectPolicy.selectStrategy(
            AndroidReconnectDecisionContext(
                trigger = trigger,
                lastFailureReasonCode = lastFailureCode,
                rollbackRequiredAfterFailedSwitch = lastFailureCode == AndroidTransportFailureReasonCode.VALIDATION_FAILED,
                runtimeState = before.runtimeState
            )
        )
        val (selection, fallback) = resolveReconnectSelection(strategy, trigger)
        val operation = TransportOperation(
            operationId = UUID.randomUUID().toString(),
            kind = TransportOperationKind.RECONNECT,
        )
        // Each reconnect gets a fresh lifecycle generation ID.
        val lifecycleGeneration = UUID.randomUUID().toString()
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                reason = "reconnect_requested",
                operationId = operation.operationId
            )
        )
        // When lastSelectedTransport is null and the fallback targets VLESS_REALITY, the switch is
        // stored as "unknown -> VLESS_REALITY". Otherwise the previous lastTransportSwitch is
        // kept.
        stateStore.update {
            it.copy(
                phase = TransportPhase.RETRYING,
                activeOperation = operation,
                lifecycleRuntimeGenerationId = lifecycleGeneration,
                lifecycleCheckUnixMs = nowEpochMs(),
                lastActivityUnixMs = null,
                lastFailure = null,
                lastTerminalResult = null,
                operationMetadata = emptyMap(),
                reconnectDecisionStrategy = strategy.name.lowercase(),
                reconnectDecisionTrigger = trigger.name.lowercase(),
                reconnectDecisionReason = strategy.name.lowercase(),
                candidateSelectionSelectedCandidateId = selection.selectedCandidate?.candidateId,
                candidateSelectionSelectedTransportVariant = selection.selectedCandidate?.transportVariant,
                candidateSelectionReason = selection.selectionReason,
                candidateSelectionAvoidedCandidateIds = selection.avoidedCandidateIds,
                // A switch is recorded only when the fallback targets a different transport.
                lastTransportSwitch = fallback.selectedCandidate?.transportVariant
                    ?.takeIf { target -> target != it.lastSelectedTransport }
                    ?.let { target ->
                        (it.lastSelectedTransport?.name ?: "unknown") + " -> " + target.name
                    }
                    ?: it.lastTransportSwitch,
                lastTransportSwitchReason = fallback.decisionReason.takeIf { fallback.shouldSwitchTransport },
                transportSwitchHistory = appendTransportSwitchHistory(it, selection.selectedCandidate?.transportVariant),
                lastTransportRollback = null,
                transportFallbackSourceTransportVariant = null,
                transportFallbackTargetTransportVariant = null,
                runtimeSupervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                runtimeSupervisionReason = null,
            )
        }
        if (strategy == AndroidReconnectStrategy.RECONNECT_WITH_TRANSPORT_FALLBACK) {
            // Without a selected candidate the event reason becomes
            // "transport_variant_fallback_unknown".
            val targetTransport =
                selection.selectedCandidate?.transportVariant?.name?.lowercase() ?: "unknown"
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    reason = "transport_variant_fallback_" + targetTransport,
                    operationId = operation.operationId
                )
            )
        }
        scheduleStaleOperationWatchdog(operation.operationId)
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                reason = "reconnect_runtime_restart_requested",
                operationId = operation.operationId
            )
        )
        emitBackendDiagnosticEvent(
            name = "reconnect_started",
            transportVariant = selection.selectedCandidate?.transportVariant
        )

        // On a network change no profile is issued, and the restart below is asked for firstReady.
        if (trigger == AndroidReconnectTrigger.NETWORK_CHANGED) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    reason = "profile_issue_skipped_network_changed",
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
            // The operation stays active in RETRYING, and the watchdog scheduled above remains
            // pending for it.
            return
        }
        // This check comes after the suspending profile step and before the runtime is restarted.
        ensureOperationCurrent(operation)

        stateStore.update {
            it.copy(
                lastActivityUnixMs = nowEpochMs(),
            )
        }
        // With no selected candidate, VLESS_REALITY is used, the same default as the profile step
        // and the fact resolution.
        val runtimeFacts = runtimeAdapter.restartRuntime(
            transportVariant = selection.selectedCandidate?.transportVariant ?: AndroidTransportVariant.VLESS_REALITY,
            firstReady = trigger == AndroidReconnectTrigger.NETWORK_CHANGED
        )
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
}
