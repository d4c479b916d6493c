package tech.elrerex.android.transport.runtime

/**
 * A bridge that starts nothing: start always refuses route ownership with a fixed reason, and stop
 * does nothing.
 */
class NoopAndroidVpnBridge : AndroidVpnBridge {
    override fun start(
        request: AndroidVpnBridgeStartRequest,
    ): AndroidVpnBridgeStartResult {
        return AndroidVpnBridgeStartResult(
            shouldTreatAsRouteOwner = false,
            reason = "android_vpn_bridge_disabled_pending_native_fix",
        )
    }

    override fun stop() = Unit
}
