/*
 * Two triggers that can cause a transport cancellation: DISCONNECT and LOGOUT.
 */
package tech.elrerex.android.transport.model

enum class TransportCancellationTrigger {
    DISCONNECT,
    LOGOUT,
}
