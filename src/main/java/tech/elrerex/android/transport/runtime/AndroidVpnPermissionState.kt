/*
 * Whether VPN permission is unknown, required or granted; the runtime registry starts at UNKNOWN.
 */
package tech.elrerex.android.transport.runtime

enum class AndroidVpnPermissionState {
    UNKNOWN,
    REQUIRED,
    GRANTED,
}
