/*
 * Handles each transport presentation state by redrawing the summary with its title, then running
 * the session-expired, connect-outcome and health-check handlers in that order.
 */
package tech.elrerex.android

import kotlinx.coroutines.flow.FlowCollector
import tech.elrerex.android.transport.model.AndroidTransportPresentationState

internal class TransportStateCollector(
        private val activity: MainActivity
    ) : FlowCollector<AndroidTransportPresentationState> {
        override suspend fun emit(value: AndroidTransportPresentationState) {
            activity.renderSummary(value.title)
            activity.maybeHandleSessionExpired()
            activity.maybeHandleConnectOutcome()
            activity.maybeRunHealthCheck()
        }
    }
