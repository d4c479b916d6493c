/*
 * Holds one immutable snapshot of Android transport state: the current phase, the operation in
 * progress with its start times, the outcomes of recent connects, candidate selection, transport
 * switches and failures, supervision status, backend profile details and a list of lifecycle
 * events. Every property has a default, so a change is made by building a new instance rather than
 * by mutating this one.
 */
package tech.elrerex.android.transport.model

/**
 * Calling the constructor with no arguments gives phase IDLE, runtime state IDLE, terminal result
 * NONE, supervision INACTIVE, empty lists and maps, and null for every optional field. Because
 * this is a data class, copy changes only the named properties, and equality compares every
 * property, including list and map contents.
 */
data class AndroidTransportState(
    val phase: TransportPhase = TransportPhase.IDLE,
    val activeOperation: TransportOperation? = null,
    val activeOperationCheckpointId: String? = null,
    val activeOperationStartedAtEpochMs: Long? = null,
    val activeOperationConnectingStartedAtEpochMs: Long? = null,
    val lastConnectPreparingDurationMs: Long? = null,
    val lastConnectConnectingDurationMs: Long? = null,
    val preparationTimings: Map<String, Any?> = emptyMap(),
    val runtimeState: AndroidRuntimeStateSummary = AndroidRuntimeStateSummary.IDLE,
    val lastFailure: TransportFailureSummary? = null,
    val lastStrategy: String? = null,
    val lastReconnectTrigger: String? = null,
    val lastReconnectStrategy: String? = null,
    val lastSelectedCandidateId: String? = null,
    val lastSelectedTransport: AndroidTransportVariant? = null,
    val lastSelectionReason: String? = null,
    val lastAvoidedCandidateIds: List<String> = emptyList(),
    val lastSuccessfulCandidateId: String? = null,
    val lastSuccessfulTransport: AndroidTransportVariant? = null,
    val lastFailedTransport: AndroidTransportVariant? = null,
    val currentTransport: AndroidTransportVariant? = null,
    val lastTransportSwitch: String? = null,
    val lastTransportFallbackReason: String? = null,
    val transportSwitchHistory: List<String> = emptyList(),
    val lastConnectDurationMs: Long? = null,
    val timeoutPenaltyCandidateIds: List<String> = emptyList(),
    val unstableCandidateIds: List<String> = emptyList(),
    val lastTerminalResult: TransportTerminalResult = TransportTerminalResult.NONE,
    val lastCompletedOperationId: String? = null,
    val lastCancellationTrigger: TransportCancellationTrigger? = null,
    val supervisionSessionId: String? = null,
    val supervisionStatus: RuntimeSupervisionStatus = RuntimeSupervisionStatus.INACTIVE,
    val lastIgnoredTransportEvent: String? = null,
    val backendProfileDeviceId: String? = null,
    val backendProfileTransport: String? = null,
    val backendProfileRegionCode: String? = null,
    val backendProfileHost: String? = null,
    val backendClientConfigPresent: Boolean = false,
    val lifecycleEvents: List<TransportLifecycleEvent> = emptyList(),
)
