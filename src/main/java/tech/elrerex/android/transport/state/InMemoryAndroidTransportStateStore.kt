package tech.elrerex.android.transport.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.TransportLifecycleEvent

/**
 * Process-memory state store. Updates are atomic compare-and-set loops, so writers on different
 * threads never lose each other's changes; the lifecycle log keeps the newest [eventCapacity].
 */
class InMemoryAndroidTransportStateStore(
    private val eventCapacity: Int = 100,
) : TransportStateStore {
    private val mutableState = MutableStateFlow(AndroidTransportState())

    override val state: StateFlow<AndroidTransportState> = mutableState.asStateFlow()

    override fun update(transform: (AndroidTransportState) -> AndroidTransportState) {
        mutableState.update(transform)
    }

    override fun appendLifecycleEvent(event: TransportLifecycleEvent) {
        mutableState.update { it.copy(lifecycleEvents = (it.lifecycleEvents + event).takeLast(eventCapacity)) }
    }
}
