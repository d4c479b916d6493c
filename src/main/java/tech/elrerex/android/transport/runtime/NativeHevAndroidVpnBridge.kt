/*
 * Runs a native SOCKS5-to-tun library for an Android VPN. start loads the library once per
 * process, writes a YAML config built from the request's SOCKS host and port into the app cache
 * directory, then passes that file's path and the tun file descriptor to the native start call.
 * Any exception along this path becomes a result that does not claim route ownership and carries a
 * reason string. stop calls the native stop only once the library is loaded, and ignores failures.
 */
package tech.elrerex.android.transport.runtime

import android.content.Context
import java.io.File

class NativeHevAndroidVpnBridge(
    private val appContext: Context,
) : AndroidVpnBridge {
    override fun start(request: AndroidVpnBridgeStartRequest): AndroidVpnBridgeStartResult {
        return runCatching {
            ensureLibraryLoaded()
            // Every start writes to the same fixed path, so each call overwrites the previous
            // config.
            val configFile = File(appContext.cacheDir, "hev-socks5-tunnel.yml")
            configFile.writeText(
                buildHevConfig(request),
            )
            // Native code gets only the path, so the file must be fully written first; route
            // ownership is claimed only if this call returns without throwing.
            TProxyStartService(configFile.absolutePath, request.tunFd)
            AndroidVpnBridgeStartResult(
                shouldTreatAsRouteOwner = true,
            )
        }.getOrElse { error ->
            AndroidVpnBridgeStartResult(
                shouldTreatAsRouteOwner = false,
                reason = "android_vpn_bridge_start_failed: ${error.message ?: error.javaClass.simpleName}",
            )
        }
    }

    override fun stop(): Unit {
        runCatching {
            // This check skips the external stop when start never loaded the library, because the
            // native method cannot be linked before that.
            if (loaded) {
                TProxyStopService()
            }
        }
    }

    private fun buildHevConfig(
        request: AndroidVpnBridgeStartRequest,
    ): String {
        return buildString {
            appendLine("misc:")
            appendLine("  task-stack-size: 20480")
            appendLine("tunnel:")
            appendLine("  mtu: 1500")
            appendLine("socks5:")
            appendLine("  port: ${request.proxyRuntime.socksPort}")
            // The host is wrapped in single quotes; the trim below drops the trailing newline from
            // the last appendLine.
            appendLine("  address: '${request.proxyRuntime.socksHost}'")
            appendLine("  udp: 'udp'")
            appendLine("mapdns:")
            appendLine("  address: 240.0.0.2")
            appendLine("  port: 53")
            appendLine("  network: 240.0.0.0")
            appendLine("  netmask: 240.0.0.0")
            appendLine("  cache-size: 10000")
        }.trim()
    }

    companion object {
        @Volatile
        private var loaded: Boolean = false

        /**
         * The lock makes concurrent first starts load the library once, and the volatile flag lets
         * stop read it without taking the lock.
         */
        @Synchronized
        private fun ensureLibraryLoaded() {
            if (loaded) {
                return
            }

            System.loadLibrary("hev-socks5-tunnel")
            loaded = true
        }

        @JvmStatic
        private external fun TProxyStartService(configPath: String, fd: Int)

        @JvmStatic
        private external fun TProxyStopService()
    }
}
