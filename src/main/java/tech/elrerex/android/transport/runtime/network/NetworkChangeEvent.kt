package tech.elrerex.android.transport.runtime.network

/**
 * Network change events.
 */
internal sealed class NetworkChangeEvent {
    /** Primary network went available (connected) or unavailable (disconnected). */
    data class NetworkAvailabilityChanged(val available: Boolean) : NetworkChangeEvent()

    /** Primary transport class switched (e.g. Wi-Fi ↔ Cellular). */
    data class TransportClassChanged(
        val previous: TransportClass?,
        val current: TransportClass,
    ) : NetworkChangeEvent()
}
