/*
 * Coarse network transport kinds carried by transport-class change events.
 */
package tech.elrerex.android.transport.runtime.network

internal enum class TransportClass {
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER,
}
