/*
 * Chooses a connect attempt strategy from a decision context and maps each strategy to a fixed
 * reason string. Selection checks its rules in priority order: a reconnect operation comes first,
 * then a runtime lost after connecting, then a post-fail attempt, and otherwise the primary
 * strategy.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.model.TransportOperationKind

object AndroidAdaptiveConnectPolicy {
    fun selectStrategy(context: AndroidConnectDecisionContext): AndroidConnectAttemptStrategy {
        // Order matters here: a reconnect whose previous runtime was lost after connecting still
        // gets RECONNECT_PRIMARY, not FORCED_CLEAN_START.
        return when {
            context.operationKind == TransportOperationKind.RECONNECT -> {
                AndroidConnectAttemptStrategy.RECONNECT_PRIMARY
            }

            context.previousRuntimeLostAfterConnected -> {
                AndroidConnectAttemptStrategy.FORCED_CLEAN_START
            }

            context.isPostFailAttempt -> {
                AndroidConnectAttemptStrategy.POST_FAIL_CLEAN_RETRY
            }

            else -> {
                AndroidConnectAttemptStrategy.PRIMARY
            }
        }
    }

    fun explainDecision(
        context: AndroidConnectDecisionContext,
        strategy: AndroidConnectAttemptStrategy
    ): String {
        return when (strategy) {
            AndroidConnectAttemptStrategy.RECONNECT_PRIMARY -> "reconnect_operation_uses_reconnect_primary"
            AndroidConnectAttemptStrategy.FORCED_CLEAN_START -> "previous_runtime_lost_after_connected_forces_clean_start"
            AndroidConnectAttemptStrategy.POST_FAIL_CLEAN_RETRY -> "post_fail_connect_uses_clean_retry"
            // selectStrategy never returns RETRY_PRIMARY, but the exhaustive when still needs a
            // string for it.
            AndroidConnectAttemptStrategy.RETRY_PRIMARY -> "retry_stage_uses_primary_strategy"
            AndroidConnectAttemptStrategy.PRIMARY -> "fresh_connect_uses_primary_strategy"
        }
    }
}
