/*
 * Holds the inputs to a connect decision: the operation kind, the previous failure reason, whether
 * the runtime was lost after connecting, the current runtime state, and whether this is a
 * post-fail attempt. The defaults are null, false, UNKNOWN and false.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.TransportOperationKind

data class AndroidConnectDecisionContext(
    val operationKind: TransportOperationKind,
    val previousFailureReasonCode: AndroidTransportFailureReasonCode? = null,
    val previousRuntimeLostAfterConnected: Boolean = false,
    val currentRuntimeState: AndroidRuntimeStateSummary = AndroidRuntimeStateSummary.UNKNOWN,
    val isPostFailAttempt: Boolean = false,
)
