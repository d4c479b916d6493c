/*
 * Copies one AndroidTransportState into an AndroidConnectDiagnosticsSnapshot in a single pass.
 * Enum values become their name strings, nullable parts collapse to null fields, the lifecycle log
 * is cut to its newest entries and the timestamp comes from the injected clock. Nothing is kept
 * between calls, so build can run on any state at any time. Tests can pass a fixed nowEpochMs to
 * get repeatable generatedAtEpochMs values.
 */
package tech.elrerex.android.transport.diagnostics

import tech.elrerex.android.transport.model.AndroidTransportState

/**
 * Flattens the transport state into a diagnostics snapshot, field for field.
 */
class AndroidTransportDiagnosticsBuilder(
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
) {
    // Each nullable source uses ?., so a missing lastFailure makes all four failure fields null
    // together, and a null transport gives a null name rather than failing. The clock is read once
    // per call, so two builds of the same state differ only in generatedAtEpochMs.
    // preparationTimings drops entries whose value is null: {a=120, b=null} becomes {a=120}.
    fun build(state: AndroidTransportState): AndroidConnectDiagnosticsSnapshot =
        AndroidConnectDiagnosticsSnapshot(
            phase = state.phase.name,
            operationId = state.activeOperation?.operationId,
            activeOperationCheckpointId = state.activeOperationCheckpointId,
            lastCompletedOperationId = state.lastCompletedOperationId,
            runtimeState = state.runtimeState.name,
            lastFailureReasonCode = state.lastFailure?.classifiedReasonCode,
            lastFailureReason = state.lastFailure?.classifiedReason,
            lastRawFailureMessage = state.lastFailure?.rawMessage,
            lastFriendlyMessage = state.lastFailure?.friendlyMessage,
            lastStrategy = state.lastStrategy,
            lastReconnectTrigger = state.lastReconnectTrigger,
            lastReconnectStrategy = state.lastReconnectStrategy,
            lastSelectedCandidateId = state.lastSelectedCandidateId,
            lastSelectedTransport = state.lastSelectedTransport?.name,
            lastSelectionReason = state.lastSelectionReason,
            lastAvoidedCandidateIds = state.lastAvoidedCandidateIds,
            lastSuccessfulCandidateId = state.lastSuccessfulCandidateId,
            lastSuccessfulTransport = state.lastSuccessfulTransport?.name,
            lastFailedTransport = state.lastFailedTransport?.name,
            currentTransport = state.currentTransport?.name,
            lastTransportSwitch = state.lastTransportSwitch,
            lastTransportFallbackReason = state.lastTransportFallbackReason,
            transportSwitchHistory = state.transportSwitchHistory,
            lastConnectDurationMs = state.lastConnectDurationMs,
            lastConnectPreparingDurationMs = state.lastConnectPreparingDurationMs,
            lastConnectConnectingDurationMs = state.lastConnectConnectingDurationMs,
            timeoutPenaltyCandidateIds = state.timeoutPenaltyCandidateIds,
            unstableCandidateIds = state.unstableCandidateIds,
            lastTerminalResult = state.lastTerminalResult.name,
            lastCancellationTrigger = state.lastCancellationTrigger?.name,
            supervisionStatus = state.supervisionStatus.name,
            supervisionSessionId = state.supervisionSessionId,
            lastIgnoredTransportEvent = state.lastIgnoredTransportEvent,
            backendProfileDeviceId = state.backendProfileDeviceId,
            backendProfileTransport = state.backendProfileTransport,
            backendProfileRegionCode = state.backendProfileRegionCode,
            backendProfileHost = state.backendProfileHost,
            backendClientConfigPresent = state.backendClientConfigPresent,
            recentLifecycleEvents = state.lifecycleEvents.takeLast(RECENT_EVENTS).map { it.name },
            generatedAtEpochMs = nowEpochMs(),
            preparationTimings = state.preparationTimings.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
        )

    private companion object {
        // Caps recentLifecycleEvents. With 35 events the newest 20 are kept, oldest first. With 5
        // events all 5 are kept, because takeLast accepts a shorter list.
        const val RECENT_EVENTS = 20
    }
}
