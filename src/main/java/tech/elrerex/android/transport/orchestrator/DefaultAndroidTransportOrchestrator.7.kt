package tech.elrerex.android.transport.orchestrator

import kotlinx.coroutines.withContext
import tech.elrerex.android.backend.BackendApiException
import tech.elrerex.android.backend.BackendIssuedProfile
import tech.elrerex.android.backend.BackendProfileAccess
import tech.elrerex.android.backend.ProfileRequestTrace
import tech.elrerex.android.connect.RegionRefusal
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureTaxonomy
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.model.RuntimeSupervisionStatus
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperation
import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator : AndroidTransportOrchestrator {
    private val stateStore: TransportStateStore
    private val backendProfileGateway: BackendProfileAccess?

    /**
     * Issues a backend profile for [operation] and stores it in the transport state.
     * Without a backend gateway the step is skipped; without a backend session the operation fails.
     * On a backend error with status 0 a cached profile for the same transport and region is reused,
     * any other backend error fails the operation and emits a diagnostic event.
     */
    private suspend fun maybeIssueBackendProfile(
        operation: TransportOperation,
        transportVariant: AndroidTransportVariant,
        requestedRegionCode: String?,
    ): Boolean {
        // With no gateway, the step succeeds without touching the state.
        val gateway = backendProfileGateway ?: return true
        if (!gateway.hasSession()) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    code = "profile_issue_blocked_no_backend_session",
                    operationId = operation.operationId,
                ),
            )
            // Fails before any request is made and clears the configuration, validation and
            // dependency states.
            stateStore.update { state ->
                state.copy(
                    phase = TransportPhase.FAILED,
                    configurationState = null,
                    strictValidationState = null,
                    dependencyState = null,
                    failureSummary = AndroidTransportFailureTaxonomy.toFailureSummary(
                        message = "backend_session_required",
                        reasonCode = AndroidTransportFailureReasonCode.PREFLIGHT_FAILED,
                    ),
                    runtimeSummary = AndroidRuntimeStateSummary.STOPPED,
                    operationResult = TransportTerminalResult.FAILED,
                    terminalEventId = operation.operationId,
                    runtimeSupervisionReason = null,
                    runtimeSupervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                    lastIgnoredTransportEvent = "backend_session_required",
                )
            }
            recordDiagnostics()
            emitBackendDiagnosticEvent("connect_failure", transportVariant, "backend_session_required")
            return false
        }
        try {
            val profileTrace = ProfileRequestTrace()
            val profile: BackendIssuedProfile = try {
                withContext(profileTrace) {
                    gateway.issueProfile(
                        transport = transportVariant,
                        regionCode = requestedRegionCode,
                    )
                }
            } finally {
                // Runs whether issueProfile returns or throws, so the timings are kept for a
                // failed request too.
                val timings = profileTrace.snapshot()
                stateStore.update { state ->
                    if (state.activeOperation?.operationId != operation.operationId) {
                        state
                    } else {
                        state.copy(preparationTimings = timings)
                    }
                }
            }
            // Checked after the suspending call and before any profile data is written for this
            // operation.
            ensureOperationCurrent(operation)
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    code = "profile_issue_completed",
                    operationId = operation.operationId,
                ),
            )
            // A profile without client config still counts as success; it only sets availability
            // to false and records the gap.
            stateStore.update { state ->
                state.copy(
                    deviceId = profile.deviceId,
                    profileTransport = profile.transport,
                    regionCode = profile.regionCode,
                    endpointSummary = "${profile.host}:${profile.port}",
                    runtimeContractMaterialAvailable = !profile.clientConfigJson.isNullOrBlank(),
                    lastIgnoredTransportEvent = if (profile.clientConfigJson.isNullOrBlank()) {
                        "backend_profile_missing_client_config"
                    } else {
                        // Leaves any earlier ignored-event note unchanged when the config is
                        // present.
                        state.lastIgnoredTransportEvent
                    },
                )
            }
            return true
        } catch (error: BackendApiException) {
            // Same check on the error path, before the cache fallback or the failure state is
            // written.
            ensureOperationCurrent(operation)
            val cachedProfile = gateway.latestIssuedProfile()
            // The transport name is compared ignoring case, and a null or blank requested region
            // accepts a cached profile of any region; for example, a requested "de" matches a
            // cached "DE".
            val cachedTransportMatches = cachedProfile != null &&
                cachedProfile.transport.equals(transportVariant.name, ignoreCase = true) &&
                (requestedRegionCode.isNullOrBlank() || cachedProfile.regionCode.equals(requestedRegionCode, ignoreCase = true))
            // On status 0, reuse a cached profile issued for the same transport and region.
            if (error.statusCode == 0 && cachedProfile != null && cachedTransportMatches) {
                stateStore.appendLifecycleEvent(
                    TransportLifecycleEvent(
                        code = "profile_issue_fallback_to_cached",
                        operationId = operation.operationId,
                    ),
                )
                stateStore.update { state ->
                    state.copy(
                        deviceId = cachedProfile.deviceId,
                        profileTransport = cachedProfile.transport,
                        regionCode = cachedProfile.regionCode,
                        endpointSummary = "${cachedProfile.host}:${cachedProfile.port}",
                        runtimeContractMaterialAvailable = !cachedProfile.clientConfigJson.isNullOrBlank(),
                        preparationTimings = state.preparationTimings + ("profileSource" to "cache"),
                        lastIgnoredTransportEvent = if (cachedProfile.clientConfigJson.isNullOrBlank()) {
                            "backend_profile_missing_client_config"
                        } else {
                            state.lastIgnoredTransportEvent
                        },
                    )
                }
                return true
            }
            // Precedence is 401, then region refusal, then timeout; a 401 that also matches
            // RegionRefusal is reported as an expired session.
            val sessionExpired = error.statusCode == 401
            val isRegionRefusal = RegionRefusal.matches(
                error.statusCode,
                error.errorCode,
                error.message,
            )
            // A timeout is recognised only by this exact message text.
            val isProfilePreparationTimeout = error.message == "profile_preparation_timeout"
            // There is no timeout branch here, so a timeout is logged as "profile_issue_failed" in
            // the lifecycle event but keeps its own diagnostic code and the TIMEOUT reason below.
            val failureCode = when {
                sessionExpired -> "session_expired_on_profile_issue"
                isRegionRefusal -> "region_not_allowed_on_profile_issue"
                else -> "profile_issue_failed"
            }
            val explicitDiagnosticCode = when {
                sessionExpired -> "session_expired"
                isRegionRefusal -> "region_not_allowed"
                isProfilePreparationTimeout -> "profile_preparation_timeout"
                else -> "profile_issue_failed"
            }
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    code = failureCode,
                    operationId = operation.operationId,
                ),
            )
            // Unlike the missing-session path, this clears lastIgnoredTransportEvent instead of
            // setting it.
            stateStore.update { state ->
                state.copy(
                    phase = TransportPhase.FAILED,
                    configurationState = null,
                    strictValidationState = null,
                    dependencyState = null,
                    runtimeSummary = AndroidRuntimeStateSummary.STOPPED,
                    runtimeSupervisionStatus = RuntimeSupervisionStatus.INACTIVE,
                    runtimeSupervisionReason = null,
                    lastIgnoredTransportEvent = null,
                    operationResult = TransportTerminalResult.FAILED,
                    terminalEventId = operation.operationId,
                    failureSummary = AndroidTransportFailureTaxonomy.toFailureSummary(
                        message = "profile_issue_failed: ${error.message}",
                        reasonCode = when {
                            sessionExpired -> AndroidTransportFailureReasonCode.SESSION_EXPIRED
                            isRegionRefusal -> AndroidTransportFailureReasonCode.REGION_UNAVAILABLE
                            isProfilePreparationTimeout -> AndroidTransportFailureReasonCode.TIMEOUT
                            else -> AndroidTransportFailureReasonCode.PREFLIGHT_FAILED
                        },
                    ),
                )
            }
            recordDiagnostics()
            emitBackendDiagnosticEvent("connect_failure", transportVariant, explicitDiagnosticCode)
            return false
        }
    }

}
