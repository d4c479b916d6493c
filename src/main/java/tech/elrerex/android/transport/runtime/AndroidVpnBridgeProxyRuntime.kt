/*
 * Local SOCKS and HTTP proxy endpoints, each as a host and port pair.
 */
package tech.elrerex.android.transport.runtime

data class AndroidVpnBridgeProxyRuntime(
    val socksHost: String,
    val socksPort: Int,
    val httpHost: String,
    val httpPort: Int,
)
