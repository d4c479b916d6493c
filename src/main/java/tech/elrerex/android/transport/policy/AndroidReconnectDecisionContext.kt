/*
 * Bundles the inputs passed to selectStrategy; by default no profile refresh is required, no prior
 * failure reason is known, and runtime state is UNKNOWN.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary

data class AndroidReconnectDecisionContext(
    val trigger: AndroidReconnectTrigger,
    val previousFailureReasonCode: AndroidTransportFailureReasonCode? = null,
    val profileRefreshRequired: Boolean = false,
    val currentRuntimeState: AndroidRuntimeStateSummary = AndroidRuntimeStateSummary.UNKNOWN,
)
