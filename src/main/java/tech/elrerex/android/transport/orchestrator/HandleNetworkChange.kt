/*
 * Routes network change events for the orchestrator. A change of transport class forces a
 * reconnect tagged as a network change, but only while the session is connected or retrying.
 * Availability changes go to a separate availability handler.
 */
package tech.elrerex.android.transport.orchestrator

import tech.elrerex.android.transport.model.TransportPhase
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger
import tech.elrerex.android.transport.runtime.network.NetworkChangeEvent

internal suspend fun DefaultAndroidTransportOrchestrator.handleNetworkChange(
    event: NetworkChangeEvent
) {
    when (event) {
        is NetworkChangeEvent.TransportClassChanged -> {
            val currentPhase = stateStore.state.value.phase
            // In any other phase, a transport class change is ignored.
            if (currentPhase == TransportPhase.CONNECTED || currentPhase == TransportPhase.RETRYING) {
                reconnect(explicitTrigger = AndroidReconnectTrigger.NETWORK_CHANGED)
            }
        }

        is NetworkChangeEvent.NetworkAvailabilityChanged -> handleNetworkAvailabilityChange(event.available)
    }
}
