/*
 * Holds one point-in-time record of connect diagnostics as plain values: phase, operation ids,
 * failure reasons, candidate and transport choices, connect durations, supervision and backend
 * profile fields, recent lifecycle events and the generation time. Nullable fields may be null,
 * while the list, map and non-null string fields always hold a value.
 */
package tech.elrerex.android.transport.diagnostics

/**
 * As a data class, equality, hashing, toString and copy cover every constructor property, so two
 * snapshots that differ only in generatedAtEpochMs are unequal. Only preparationTimings has a
 * default, an empty map, so every other argument must be passed.
 */
data class AndroidConnectDiagnosticsSnapshot(
    val phase: String,
    val operationId: String?,
    val activeOperationCheckpointId: String?,
    val lastCompletedOperationId: String?,
    val runtimeState: String,
    val lastFailureReasonCode: String?,
    val lastFailureReason: String?,
    val lastRawFailureMessage: String?,
    val lastFriendlyMessage: String?,
    val lastStrategy: String?,
    val lastReconnectTrigger: String?,
    val lastReconnectStrategy: String?,
    val lastSelectedCandidateId: String?,
    val lastSelectedTransport: String?,
    val lastSelectionReason: String?,
    val lastAvoidedCandidateIds: List<String>,
    val lastSuccessfulCandidateId: String?,
    val lastSuccessfulTransport: String?,
    val lastFailedTransport: String?,
    val currentTransport: String?,
    val lastTransportSwitch: String?,
    val lastTransportFallbackReason: String?,
    val transportSwitchHistory: List<String>,
    val lastConnectDurationMs: Long?,
    val lastConnectPreparingDurationMs: Long?,
    val lastConnectConnectingDurationMs: Long?,
    val timeoutPenaltyCandidateIds: List<String>,
    val unstableCandidateIds: List<String>,
    val lastTerminalResult: String,
    val lastCancellationTrigger: String?,
    val supervisionStatus: String,
    val supervisionSessionId: String?,
    val lastIgnoredTransportEvent: String?,
    val backendProfileDeviceId: String?,
    val backendProfileTransport: String?,
    val backendProfileRegionCode: String?,
    val backendProfileHost: String?,
    val backendClientConfigPresent: Boolean,
    val recentLifecycleEvents: List<String>,
    val generatedAtEpochMs: Long,
    val preparationTimings: Map<String, Any> = emptyMap(),
)
