/*
 * Two operation kinds, CONNECT and RECONNECT, carried by each TransportOperation.
 */
package tech.elrerex.android.transport.model

enum class TransportOperationKind {
    CONNECT,
    RECONNECT,
}
