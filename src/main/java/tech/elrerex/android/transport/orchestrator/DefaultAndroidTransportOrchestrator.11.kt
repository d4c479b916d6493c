package tech.elrerex.android.transport.orchestrator

import kotlinx.coroutines.delay
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.state.TransportStateStore

internal class DefaultAndroidTransportOrchestrator(
    private val runtimeAdapter: AndroidRuntimeAdapter,
) : AndroidTransportOrchestrator {
    private val stateStore = TransportStateStore()

    private fun isRetryableRuntimeStartFailure(runtimeFacts: AndroidRuntimeFacts): Boolean {
        // Null becomes empty and case is folded, so markers match any capitalisation.
        val normalizedError = runtimeFacts.rawError.orEmpty().lowercase()
        if (normalizedError.isBlank()) {
            // With no error text, a retry is allowed only while the service runs and the runtime
            // is still starting.
            return runtimeFacts.serviceRunning && runtimeFacts.runtimeState == AndroidRuntimeStateSummary.STARTING
        }
        // Non-retryable markers are checked first, so an error that also contains a retryable
        // marker such as "timeout" is still never retried.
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

    /**
     * A null checkpoint is accepted; a mismatched one belongs to an earlier operation and is
     * rejected.
     */
    private fun canAcceptRuntimeConnectedEvent(
        state: AndroidTransportState,
        checkpointId: String?,
    ): Boolean =
        state.activeOperation != null &&
            (state.phase == TransportPhase.CONNECTING || state.phase == TransportPhase.RETRYING) &&
            (checkpointId == null || checkpointId == state.activeOperationCheckpointId)

    /**
     * A null session id is accepted; a mismatched one belongs to an earlier supervision session
     * and is rejected.
     */
    private fun canAcceptRuntimeLostEvent(
        state: AndroidTransportState,
        supervisionSessionId: String?,
    ): Boolean =
        state.supervisionStatus == RuntimeSupervisionStatus.ACTIVE &&
            state.phase == TransportPhase.CONNECTED &&
            (supervisionSessionId == null || supervisionSessionId == state.supervisionSessionId)

    private fun ignoreTransportEvent(
        eventName: String,
        operationId: String?,
        reason: String?,
    ) {
        stateStore.appendLifecycleEvent(TransportLifecycleEvent(eventName, operationId))
        // A null reason clears any earlier reason.
        stateStore.update { state -> state.copy(reason = reason) }
        recordDiagnostics()
    }

    // Re-checks the runtime twice, 250 ms apart, before treating it as stopped.
    private suspend fun shouldInvalidateConnectedStateAfterRefresh(initialFacts: AndroidRuntimeFacts): Boolean {
        if (initialFacts.serviceRunning && initialFacts.runtimeState != AndroidRuntimeStateSummary.STOPPED) {
            return false
        }
        // One running reading cancels invalidation, so it needs three stopped readings in a row.
        repeat(2) {
            delay(250L)
            val facts = runtimeAdapter.currentFacts()
            if (facts.serviceRunning && facts.runtimeState != AndroidRuntimeStateSummary.STOPPED) {
                return false
            }
        }
        return true
    }

    private companion object {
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
}
