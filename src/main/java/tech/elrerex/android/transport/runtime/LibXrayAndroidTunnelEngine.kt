/*
 * Starts and stops a libXray proxy on Android and passes each native socket descriptor to the
 * supplied protectFd callback. start stops any running instance, writes the raw and transformed
 * configs to prepared files, and runs an outbound ping through a self-check config. Only if the
 * ping passes does it register the socket controllers and DNS, launch the proxy and confirm that
 * it is running. libXray answers in base64-encoded JSON, which decodeCallResponse unpacks into
 * success, data and error. Failures come back as an AndroidTunnelEngineResult rather than an
 * exception.
 */
package tech.elrerex.android.transport.runtime

import android.content.Context
import android.util.Base64
import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject
import tech.elrerex.android.diagnostics.AndroidCrashLog

class LibXrayAndroidTunnelEngine(
    private val appContext: Context,
    private val protectFd: (Int) -> Boolean,
) : AndroidTunnelEngine {
    private val files = AndroidTunnelEngineFiles(appContext)
    /**
     * One controller is registered as both the dialer and the listener controller; it converts
     * each descriptor to Int and returns protectFd's verdict to libXray.
     */
    private val dialerController = DialerController { fd -> protectFd(fd.toInt()) }

    override fun start(request: AndroidTunnelEngineStartRequest): AndroidTunnelEngineResult {
        return runCatching {
            // Stopping first lets start be called again: a running instance is shut down before
            // the files are rewritten and a new one is launched.
            stop()
            LibXray.touch()

            // The raw config has to be on disk before the self-check, because the self-check reads
            // it back from rawClientConfigFile instead of taking it from the request.
            val preparedFiles = files.prepare()
            preparedFiles.rawClientConfigFile.writeText(request.clientConfigJson)
            val runtimeConfig = AndroidXrayConfigTransformer.toProxyRuntimeConfig(request.clientConfigJson)
            preparedFiles.lastProxyConfigFile.writeText(runtimeConfig)
            val selfCheckResult = runOutboundSelfCheck(preparedFiles)
            preparedFiles.selfCheckFile.writeText(selfCheckResult.summary)
            // The readiness and self-check files are written before the self-check verdict is
            // checked, so they exist even when start fails.
            preparedFiles.bridgeReadinessFile.writeText(
                listOf(
                    "status: pending_bridge_runtime",
                    "socks: 127.0.0.1:${AndroidXrayConfigTransformer.RUNTIME_SOCKS_PORT}",
                    "http: 127.0.0.1:${AndroidXrayConfigTransformer.RUNTIME_HTTP_PORT}",
                    "profileHost: ${request.profileHost ?: "none"}",
                ).joinToString(separator = "\n").trim(),
            )
            if (!selfCheckResult.success) {
                return@runCatching AndroidTunnelEngineResult(
                    success = false,
                    error = "runtime_outbound_self_check_failed: ${selfCheckResult.error ?: "unknown_error"}",
                )
            }
            // lastConfigFile is written only after the self-check passes, unlike
            // lastProxyConfigFile above.
            preparedFiles.lastConfigFile.writeText(runtimeConfig)

            // Controllers and DNS are registered before the run call, so they are in place when
            // the proxy starts.
            LibXray.registerDialerController(dialerController)
            LibXray.registerListenerController(dialerController)
            LibXray.initDns(dialerController, DEFAULT_DNS_SERVER)

            val runRequest = LibXray.newXrayRunFromJSONRequest(
                preparedFiles.datDirectory.absolutePath,
                preparedFiles.mphCacheFile.absolutePath,
                runtimeConfig,
            )
            val runResponse = LibXray.runXrayFromJSON(runRequest)
            val runResult = decodeCallResponse(runResponse)
            if (!runResult.success) {
                return@runCatching AndroidTunnelEngineResult(
                    success = false,
                    error = runResult.error ?: "libxray_run_failed",
                )
            }

            // A success response alone is not enough; the state query must also report that the
            // proxy is running.
            if (!LibXray.getXrayState()) {
                return@runCatching AndroidTunnelEngineResult(
                    success = false,
                    error = "libxray_not_running_after_start",
                )
            }

            // The returned endpoints reuse the transformer's runtime ports, so they match the
            // inbounds written into runtimeConfig.
            AndroidTunnelEngineResult(
                success = true,
                proxyRuntime = AndroidVpnBridgeProxyRuntime(
                    socksHost = "127.0.0.1",
                    socksPort = AndroidXrayConfigTransformer.RUNTIME_SOCKS_PORT,
                    httpHost = "127.0.0.1",
                    httpPort = AndroidXrayConfigTransformer.RUNTIME_HTTP_PORT,
                ),
            )
        }.getOrElse { error ->
            AndroidCrashLog.write(
                appContext,
                title = "libxray_start_exception",
                detail = buildString {
                    // Only thrown exceptions reach this branch and the crash log; failure results
                    // returned earlier through return@runCatching are not logged.
                    appendLine("time: ${System.currentTimeMillis()}")
                    appendLine("transport: ${request.transportVariant.name}")
                    appendLine("profileDeviceId: ${request.profileDeviceId ?: "none"}")
                    appendLine("profileHost: ${request.profileHost ?: "none"}")
                    appendLine("error: ${error.message ?: error.javaClass.simpleName}")
                },
            )
            AndroidTunnelEngineResult(
                success = false,
                error = "libxray_start_exception: ${error.message ?: error.javaClass.simpleName}",
            )
        }
    }

    override fun stop() {
        // Errors are swallowed so start can call stop unconditionally. DNS is reset even when no
        // instance is running, and the stop response is decoded but its result is ignored.
        runCatching {
            if (LibXray.getXrayState()) {
                decodeCallResponse(LibXray.stopXray())
            }
            LibXray.resetDns()
        }
    }

    private fun decodeCallResponse(encoded: String): DecodedCallResponse {
        // Blank output maps to a failure result; otherwise invalid base64 or a non-JSON payload
        // throws, and the caller's runCatching handles it.
        if (encoded.isBlank()) {
            return DecodedCallResponse(success = false, error = "libxray_empty_response")
        }
        val json = JSONObject(
            String(
                Base64.decode(encoded, Base64.DEFAULT),
                Charsets.UTF_8,
            ),
        )
        // A missing success key counts as failure, and an empty error string becomes null.
        // Example: {success:true,data:120} gives success true, data "120" and error null.
        return DecodedCallResponse(
            success = json.optBoolean("success", false),
            data = json.opt("data")?.toString(),
            error = json.optString("error").takeIf { it.isNotBlank() },
        )
    }

    private data class DecodedCallResponse(
        val success: Boolean,
        val data: String? = null,
        val error: String? = null,
    )

    /**
     * summary is the text stored in selfCheckFile, and delayMs holds the ping's data field as
     * text.
     */
    private data class OutboundSelfCheckResult(
        val success: Boolean,
        val delayMs: String? = null,
        val error: String? = null,
        val summary: String,
    )

    private fun runOutboundSelfCheck(runtimeFiles: PreparedAndroidTunnelFiles): OutboundSelfCheckResult {
        return runCatching {
            val selfCheckConfig = AndroidXrayConfigTransformer.toSelfCheckConfig(
                runtimeFiles.rawClientConfigFile.readText(),
            )
            runtimeFiles.selfCheckConfigFile.writeText(selfCheckConfig)

            // Ping receives a file path rather than inline JSON, so the self-check config must be
            // written first; the request itself is base64-encoded without line breaks.
            val pingRequest = JSONObject()
                .put("datDir", runtimeFiles.datDirectory.absolutePath)
                .put("configPath", runtimeFiles.selfCheckConfigFile.absolutePath)
                .put("timeout", SELF_CHECK_TIMEOUT_SECONDS)
                .put("url", SELF_CHECK_URL)
                .put("proxy", SELF_CHECK_PROXY)

            val pingResponse = LibXray.ping(
                Base64.encodeToString(pingRequest.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
            )
            val pingResult = decodeCallResponse(pingResponse)
            OutboundSelfCheckResult(
                success = pingResult.success,
                delayMs = pingResult.data,
                error = pingResult.error,
                summary = buildString {
                    appendLine("success: ${pingResult.success}")
                    appendLine("delayMs: ${pingResult.data ?: "none"}")
                    appendLine("error: ${pingResult.error ?: "none"}")
                    appendLine("url: $SELF_CHECK_URL")
                    appendLine("proxy: $SELF_CHECK_PROXY")
                }.trim(),
            )
        }.getOrElse { error ->
            val errorText = error.message ?: error.javaClass.simpleName
            // Any exception, such as a missing raw config file or an undecodable response, becomes
            // a failed result with the same summary layout, so the caller always gets a result.
            OutboundSelfCheckResult(
                success = false,
                error = errorText,
                summary = buildString {
                    appendLine("success: false")
                    appendLine("delayMs: none")
                    appendLine("error: $errorText")
                    appendLine("url: $SELF_CHECK_URL")
                    appendLine("proxy: $SELF_CHECK_PROXY")
                }.trim(),
            )
        }
    }

    private companion object {
        const val SELF_CHECK_URL = "https://www.gstatic.com/generate_204"
        const val SELF_CHECK_PROXY = "http://127.0.0.1:19081"
        /**
         * This value is in seconds and is sent as the ping request's timeout field.
         */
        const val SELF_CHECK_TIMEOUT_SECONDS = 8
        const val DEFAULT_DNS_SERVER = "1.1.1.1"
    }
}
