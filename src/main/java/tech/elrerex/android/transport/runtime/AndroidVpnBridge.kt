/*
 * Contract for starting and stopping a VPN bridge over a TUN descriptor.
 */
package tech.elrerex.android.transport.runtime

interface AndroidVpnBridge {
    fun start(request: AndroidVpnBridgeStartRequest): AndroidVpnBridgeStartResult
    fun stop()
}
