/*
 * Holds two process-wide streams: a hot flow of network change events pushed through emit, and a
 * state flow holding the latest captive-portal result set through updateCaptivePortalState. Event
 * listeners see only events emitted after they subscribe, while state listeners get the current
 * value at once and then every later change.
 */
package tech.elrerex.android.transport.runtime.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-level event bus for network changes.
 *
 * Also hosts [captivePortalState], the latest captive-portal detection result.
 */
internal object NetworkChangeEventBus {
    private val _events = MutableSharedFlow<NetworkChangeEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<NetworkChangeEvent> = _events.asSharedFlow()

    /** Latest captive-portal detection result; defaults to [CaptivePortalState.UNKNOWN]. */
    private val _captivePortalState = MutableStateFlow(CaptivePortalState.UNKNOWN)
    val captivePortalState: StateFlow<CaptivePortalState> = _captivePortalState.asStateFlow()

    /**
     * tryEmit never suspends: it returns false when 16 events are already buffered for a slow
     * subscriber, and with no subscribers the event is dropped yet true is still returned.
     */
    fun emit(event: NetworkChangeEvent): Boolean {
        return _events.tryEmit(event)
    }

    /** Update the captive-portal state visible to in-process listeners. */
    fun updateCaptivePortalState(state: CaptivePortalState) {
        _captivePortalState.value = state
    }
}
