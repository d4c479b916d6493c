package tech.elrerex.android.transport.orchestrator

import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import tech.elrerex.android.backend.BackendProfileAccess
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsHistory
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureTaxonomy
import tech.elrerex.android.transport.diagnostics.DiagnosticFailureText
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperation
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionContext
import tech.elrerex.android.transport.policy.AndroidCandidateSelectionPolicy
import tech.elrerex.android.transport.policy.AndroidConnectCandidatePath
import tech.elrerex.android.transport.policy.AndroidReconnectDecisionContext
import tech.elrerex.android.transport.policy.AndroidReconnectPolicy
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator(
    private val backendProfileGateway: BackendProfileAccess? = null,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val staleOperationTimeoutMs: Long,
    private val stateStore: TransportStateStore = TransportStateStore(),
    private val diagnosticsHistory: AndroidTransportDiagnosticsHistory = AndroidTransportDiagnosticsHistory()
) : AndroidTransportOrchestrator {
    // SupervisorJob keeps one failed child, such as a diagnostic post, from cancelling the scope
    // and the launches that follow it.
    private val orchestratorScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Releases an operation that can no longer finish. A FAILED phase only drops the operation.
    // Otherwise the state is reset to IDLE with a timeout failure once the operation reaches the
    // timeout or the caller reports its deadline passed.
    private fun recoverStaleOperationIfNeeded(deadlineElapsed: Boolean = false) {
        val current = stateStore.state.value
        val operation = current.activeOperation ?: return
        // The failure is already recorded, so the phase and failure stay as they are and only the
        // operation fields are cleared.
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
                    operationCancelRequestedAtEpochMs = null,
                    operationCancellationTrigger = null
                )
            }
            return
        }
        // Without a start time the age is unknown, so the operation is left alone.
        val startedAt = current.activeOperationStartedAtEpochMs ?: return
        // An elapsed deadline counts the operation as at least as old as the timeout.
        val ageMs = (nowEpochMs() - startedAt).coerceAtLeast(if (deadlineElapsed) staleOperationTimeoutMs else 0L)
        if (deadlineElapsed || ageMs >= staleOperationTimeoutMs) {
            // Both are read from the snapshot taken before the recovery event is appended, so
            // lastEvent names the stalled operation's own last step, not the recovery marker.
            val stalledPhase = current.phase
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
                    operationCancelRequestedAtEpochMs = null,
                    operationCancellationTrigger = null,
                    runtimeState = AndroidRuntimeStateSummary.STOPPED,
                    lastFailure = AndroidTransportFailureTaxonomy.toFailureSummary(
                        "stale_operation_timeout",
                        AndroidTransportFailureReasonCode.TIMEOUT
                    ),
                    currentTransport = null,
                    lastTerminalResult = TransportTerminalResult.FAILED,
                    lastCompletedOperationId = operation.operationId,
                    activeSessionToken = null,
                    runtimeSupervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                    reconnectWindowReason = "stale_operation_timeout_recovered"
                )
            }
            // Example: started at 1000, now 41000, timeout 30000, so totalConnectMs is 40000 and
            // deadlineOverrunMs is 10000. With an elapsed deadline at age 20000, the age is raised
            // to 30000 and the overrun is 0.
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
            // The post runs in its own coroutine so recovery never suspends. The metadata is built
            // beforehand from the pre-recovery snapshot. With no gateway nothing is sent.
            orchestratorScope.launch {
                backendProfileGateway?.postDiagnosticEvent(
                    eventType = "connect_failure",
                    errorCode = "TIMEOUT",
                    metadata = metadata
                )
            }
            // Recorded after the update, so the history entry shows the recovered IDLE state.
            recordDiagnostics()
        }
    }

    // Throws when this coroutine is cancelled or when another operation, or none, is now active,
    // so a superseded attempt stops at its next check.
    private suspend fun ensureOperationCurrent(operation: TransportOperation) {
        coroutineContext.ensureActive()
        val currentOperation = stateStore.state.value.activeOperation
        if (currentOperation?.operationId != operation.operationId) {
            throw CancellationException("Obsolete connect attempt")
        }
    }

    private fun androidCandidateSelectionContext(
        operationKind: TransportOperationKind,
        reconnectTrigger: AndroidReconnectTrigger?,
        availableCandidates: List<AndroidConnectCandidatePath>? = null
    ): AndroidCandidateSelectionContext {
        val state = stateStore.state.value
        // A strategy is chosen only for reconnects. The stored reason code is parsed back to the
        // enum by name.
        val reconnectStrategy = reconnectTrigger?.let { trigger ->
            AndroidReconnectPolicy.selectStrategy(
                AndroidReconnectDecisionContext(
                    trigger = trigger,
                    lastFailureReason = state.lastFailure?.classifiedReasonCode?.let(AndroidTransportFailureReasonCode::valueOf),
                    lastFailureByValidation = state.lastFailure?.classifiedReasonCode == "VALIDATION_FAILED",
                    runtimeState = state.runtimeState
                )
            )
        }
        return AndroidCandidateSelectionContext(
            operationKind = operationKind,
            reconnectStrategy = reconnectStrategy,
            lastSelectedCandidateId = state.lastSelectedCandidateId,
            recentFailedCandidateIds = if (state.lastTerminalResult == TransportTerminalResult.FAILED && state.lastSelectedCandidateId != null) {
                listOf(state.lastSelectedCandidateId)
            } else {
                emptyList()
            },
            candidatesWithRecentTimeouts = state.timeoutPenaltyCandidateIds,
            unstableCandidateIds = state.unstableCandidateIds,
            lastSuccessfulCandidateId = state.lastSuccessfulCandidateId,
            availableCandidates = availableCandidates ?: AndroidCandidateSelectionPolicy.defaultCandidates(reconnectStrategy)
        )
    }

    private fun recordDiagnostics() {
        diagnosticsHistory.record(diagnostics())
    }

    private fun shouldRecoverConnectedSession(
        state: AndroidTransportState,
        facts: AndroidRuntimeFacts
    ): Boolean {
        // Recovery needs the runtime to report a running service that is CONNECTED. The state must
        // also be FAILED, or IDLE after an earlier success.
        if (!facts.serviceRunning || facts.runtimeState != AndroidRuntimeStateSummary.CONNECTED) {
            return false
        }
        return state.phase == TransportPhase.FAILED ||
            (state.phase == TransportPhase.IDLE && state.lastSuccessfulTransport != null)
    }

    private fun recoverConnectedSessionFromRuntime(
        stateBeforeRecovery: AndroidTransportState,
        facts: AndroidRuntimeFacts,
        source: String
    ) {
        // The runtime's own transport wins. Otherwise the last selected, then the last successful,
        // transport is used. All three may be null.
        val recoveredTransport = facts.activeTransport
            ?: stateBeforeRecovery.lastSelectedTransport
            ?: stateBeforeRecovery.lastSuccessfulTransport
        // Events are tied to the last finished operation, or to the active one if none finished.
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
        // Adopts the live runtime session. A fresh token is issued, any active operation is
        // dropped, and failure fields are cleared.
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
                operationCancelRequestedAtEpochMs = null,
                lastTerminalResult = TransportTerminalResult.NONE,
                activeSessionToken = UUID.randomUUID().toString(),
                runtimeSupervisionStatus = RuntimeSupervisionStatus.ACTIVE,
                reconnectWindowReason = "late_runtime_success_recovered_$source"
            )
        }
    }

    private suspend fun emitBackendDiagnosticEvent(
        eventType: String,
        transportVariant: AndroidTransportVariant?,
        errorCode: String? = null,
        requestedRegionCode: String? = null
    ) {
        val gateway = backendProfileGateway ?: return
        val state = stateStore.state.value
        // Later puts replace earlier keys of the same name, so a preparation timing named like an
        // earlier key overrides it, and the keys after putAll override timings.
        val metadata = buildMap {
            put("transport", transportVariant?.name ?: state.currentTransport?.name)
            put("phase", state.phase.name)
            put("attemptId", state.activeOperation?.operationId ?: state.lastCompletedOperationId)
            putAll(state.preparationTimings)
            put("selectedCandidateId", state.lastSelectedCandidateId)
            put("occurredAtEpochMs", Date().time)
            put("preparingMs", state.lastConnectPreparingDurationMs)
            put("connectingMs", state.lastConnectConnectingDurationMs)
            put("totalConnectMs", state.lastConnectDurationMs)
            // Attempts report the region asked for. Other events report the profile actually in
            // use.
            if (eventType == "connect_attempt") {
                put("requestedRegionCode", requestedRegionCode)
            } else {
                put("profileRegionCode", state.backendProfileRegionCode)
                put("profileHost", state.backendProfileHost)
            }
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
}
