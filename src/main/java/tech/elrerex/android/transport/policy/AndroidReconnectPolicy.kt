/*
 * Decides how to reconnect: classifyTrigger names the cause, the caller puts it in a decision
 * context, selectStrategy maps that context to a strategy, and explainDecision turns the strategy
 * into a fixed reason string.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.diagnostics.AndroidTransportFailureReasonCode
import tech.elrerex.android.transport.model.TransportTerminalResult

object AndroidReconnectPolicy {
    fun classifyTrigger(
        previousFailureReasonCode: AndroidTransportFailureReasonCode?,
        previousTerminalResult: TransportTerminalResult,
        explicitTrigger: AndroidReconnectTrigger? = null,
    ): AndroidReconnectTrigger {
        // A trigger the caller already knows wins over any inference from the previous failure or
        // result.
        explicitTrigger?.let { return it }
        return when {
            // Runtime loss is checked before the terminal result, so it is reported as such even
            // when that result is FAILED.
            previousFailureReasonCode == AndroidTransportFailureReasonCode.RUNTIME_LOST_AFTER_CONNECTED ->
                AndroidReconnectTrigger.RUNTIME_LOST_AFTER_CONNECTED
            previousTerminalResult == TransportTerminalResult.FAILED ->
                AndroidReconnectTrigger.POST_FAIL_RETRY_ENTRY
            else -> AndroidReconnectTrigger.MANUAL_RECONNECT
        }
    }

    fun selectStrategy(context: AndroidReconnectDecisionContext): AndroidReconnectStrategy {
        return when {
            // Branches are tried in order, so a required profile refresh overrides every trigger;
            // manual, session refresh and unknown triggers all reuse the same path.
            context.profileRefreshRequired ->
                AndroidReconnectStrategy.RECONNECT_WITH_PROFILE_REFRESH
            context.trigger == AndroidReconnectTrigger.RUNTIME_LOST_AFTER_CONNECTED ->
                AndroidReconnectStrategy.RECONNECT_WITH_TRANSPORT_FALLBACK
            context.trigger == AndroidReconnectTrigger.NETWORK_CHANGED ->
                AndroidReconnectStrategy.RECONNECT_CLEAN_RESTART
            context.trigger == AndroidReconnectTrigger.POST_FAIL_RETRY_ENTRY ->
                when (context.previousFailureReasonCode) {
                    // After a failed attempt, a timeout moves to another transport; any other or
                    // null reason restarts cleanly.
                    AndroidTransportFailureReasonCode.TIMEOUT ->
                        AndroidReconnectStrategy.RECONNECT_WITH_TRANSPORT_FALLBACK
                    else -> AndroidReconnectStrategy.RECONNECT_CLEAN_RESTART
                }
            else -> AndroidReconnectStrategy.RECONNECT_SAME_PATH
        }
    }

    /**
     * The when is exhaustive, so a new strategy will not compile until it gets a string here.
     */
    fun explainDecision(strategy: AndroidReconnectStrategy): String {
        return when (strategy) {
            AndroidReconnectStrategy.RECONNECT_SAME_PATH -> "reconnect_same_path_selected"
            AndroidReconnectStrategy.RECONNECT_CLEAN_RESTART -> "reconnect_clean_restart_selected"
            AndroidReconnectStrategy.RECONNECT_WITH_PROFILE_REFRESH -> "reconnect_with_profile_refresh_selected"
            AndroidReconnectStrategy.RECONNECT_WITH_TRANSPORT_FALLBACK -> "reconnect_with_transport_fallback_selected"
        }
    }
}
