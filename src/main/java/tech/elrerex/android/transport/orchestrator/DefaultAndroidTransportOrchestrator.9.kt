package tech.elrerex.android.transport.orchestrator

import kotlinx.coroutines.delay
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperation
import tech.elrerex.android.transport.model.TransportOperationKind
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator(
    private val stateStore: TransportStateStore,
    private val runtimeAdapter: AndroidRuntimeAdapter,
    private val staleOperationTimeoutMs: Long,
    private val nowEpochMs: () -> Long
) : AndroidTransportOrchestrator {
    companion object {
        private const val RUNTIME_CONNECT_RECOVERY_RESTART_DELAY_MS = 600L
        private const val RUNTIME_CONNECT_RECOVERY_MIN_WINDOW_MS = 1_500L
        private const val CONNECT_RUNTIME_RESOLUTION_MAX_WAIT_MS = 1_000L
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
        var runtimeFacts = awaitConnectRuntimeResolution(
            operation = operation,
            initialFacts = initialFacts
        )
        // The operation may have been superseded while waiting for the first resolution.
        ensureOperationCurrent(operation)
        if (!shouldAttemptRuntimeRecovery(operation, runtimeFacts)) {
            return runtimeFacts
        }
        val operationStartedAtEpochMs = stateStore.state.value.activeOperationStartedAtEpochMs
        val retryWithStopReserveBudgetMs = if (operationStartedAtEpochMs == null) {
            // Without a recorded start time the retry wait is unbounded, and Long.MAX_VALUE is
            // passed on as maxWaitMs.
            Long.MAX_VALUE
        } else {
            val elapsedMs = nowEpochMs() - operationStartedAtEpochMs
            // Budget for the retry wait is what remains before the stale timeout, minus the
            // restart delay and one resolution wait. For example, a 10000 ms timeout with 3000 ms
            // elapsed gives 10000 - 3000 - 600 - 1000 = 6400 ms.
            staleOperationTimeoutMs - elapsedMs - RUNTIME_CONNECT_RECOVERY_RESTART_DELAY_MS - CONNECT_RUNTIME_RESOLUTION_MAX_WAIT_MS
        }
        // With less than 1500 ms left, the retry is skipped, but the runtime is still stopped
        // before the unrecovered facts are returned.
        if (retryWithStopReserveBudgetMs < RUNTIME_CONNECT_RECOVERY_MIN_WINDOW_MS) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    stage = "runtime_connect_recovery_skipped_no_time",
                    operationId = operation.operationId
                )
            )
            runtimeAdapter.stopRuntime()
            return runtimeFacts
        }
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                stage = "runtime_connect_recovery_retry_started",
                operationId = operation.operationId
            )
        )
        // State is set to starting with no error before the stop, so the stop is not shown as a
        // failure. RECONNECT shows RETRYING and other kinds show CONNECTING.
        stateStore.update { state ->
            state.copy(
                phase = if (operation.kind == TransportOperationKind.RECONNECT) TransportPhase.RETRYING else TransportPhase.CONNECTING,
                runtimeState = AndroidRuntimeStateSummary.STARTING,
                lastError = null,
                transportVariant = transportVariant,
                terminalResult = TransportTerminalResult.NONE,
                phaseReason = "runtime_recovery_retry_${source}"
            )
        }
        recordDiagnostics()
        runtimeAdapter.stopRuntime()
        delay(RUNTIME_CONNECT_RECOVERY_RESTART_DELAY_MS)
        // Checked again because this operation may have been replaced during the suspended delay.
        ensureOperationCurrent(operation)
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                stage = "runtime_connect_recovery_runtime_restart_requested",
                operationId = operation.operationId
            )
        )
        val retryFacts = runtimeAdapter.restartRuntime(
            variant = transportVariant
        )
        runtimeFacts = awaitConnectRuntimeResolution(
            operation = operation,
            initialFacts = retryFacts,
            maxWaitMs = retryWithStopReserveBudgetMs
        )
        // Success needs both a finalizable result and CONNECTED. Any other outcome is logged as
        // completed, and its facts are still returned.
        val retryCompletedSuccessfully = shouldFinalizeConnectOperation(runtimeFacts) &&
            runtimeFacts.runtimeState == AndroidRuntimeStateSummary.CONNECTED
        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                stage = if (retryCompletedSuccessfully) {
                    "runtime_connect_recovery_retry_succeeded"
                } else {
                    "runtime_connect_recovery_retry_completed"
                },
                operationId = operation.operationId
            )
        )
        return runtimeFacts
    }
}
