/*
 * Contract for a store that exposes transport state as a StateFlow, changes it by transforming the
 * current value, and accepts lifecycle events.
 */
package tech.elrerex.android.transport.state

import kotlinx.coroutines.flow.StateFlow
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.TransportLifecycleEvent

interface TransportStateStore {
    val state: StateFlow<AndroidTransportState>
    fun update(transform: (AndroidTransportState) -> AndroidTransportState)
    fun appendLifecycleEvent(event: TransportLifecycleEvent)
}
