/*
 * Pairs a raw TUN descriptor number with proxy endpoints to start a bridge.
 */
package tech.elrerex.android.transport.runtime

data class AndroidVpnBridgeStartRequest(
    val tunFd: Int,
    val proxyRuntime: AndroidVpnBridgeProxyRuntime,
    val profileHost: String? = null,
)
