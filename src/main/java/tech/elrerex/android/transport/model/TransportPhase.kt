/*
 * Six transport phases, declared in order from IDLE through CONNECTED to FAILED.
 */
package tech.elrerex.android.transport.model

enum class TransportPhase {
    IDLE,
    PREPARING,
    CONNECTING,
    RETRYING,
    CONNECTED,
    FAILED,
}
