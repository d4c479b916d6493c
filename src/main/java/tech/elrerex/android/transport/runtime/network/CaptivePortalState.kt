/*
 * States of captive-portal detection; UNKNOWN is the bus's starting value.
 */
package tech.elrerex.android.transport.runtime.network

internal enum class CaptivePortalState {
    UNKNOWN,
    CLEAR,
    DETECTED,
}
