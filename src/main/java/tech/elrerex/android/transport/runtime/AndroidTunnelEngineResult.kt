package tech.elrerex.android.transport.runtime

/**
 * rawError and proxyRuntime default to null, so a connected result may lack proxyRuntime.
 */
data class AndroidTunnelEngineResult(
    val connected: Boolean,
    val rawError: String? = null,
    val proxyRuntime: AndroidVpnBridgeProxyRuntime? = null,
)
