/*
 * Terminal results: NONE, or a CANCELLED, FAILED or DISCONNECTED outcome.
 */
package tech.elrerex.android.transport.model

enum class TransportTerminalResult {
    NONE,
    CANCELLED,
    FAILED,
    DISCONNECTED,
}
