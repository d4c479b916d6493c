package tech.elrerex.android.transport.runtime

/**
 * error and proxyRuntime default to null, so a successful result may lack proxyRuntime.
 */
data class AndroidTunnelEngineResult(
    val success: Boolean,
    val error: String? = null,
    val proxyRuntime: AndroidVpnBridgeProxyRuntime? = null,
)
