/*
 * Drives a sing-box VPN runtime by sending intents to a VPN service and recording every outcome in
 * the shared AndroidVpnRuntimeRegistry. A start checks VPN permission, resolves a launch config,
 * builds a config draft from a network probe and writes it, with diagnostic summaries, to files
 * before asking for a foreground service start. Stopping sends a stop intent and then polls the
 * registry until the service reports it has stopped or the wait runs out. A restart is a stop, a
 * fixed cooldown, then a start with the restart action. Failure reasons are read afterwards from
 * the tails of the crash log and the runtime log.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.runtime.AndroidRuntimeLaunchConfigProvider
import tech.elrerex.android.transport.runtime.AndroidVpnPermissionState
import tech.elrerex.android.transport.runtime.AndroidVpnRuntimeRegistry

/**
 * With no launchConfigProvider, any start that passes the permission check fails with
 * singbox_launch_config_missing, because the launch config is then always null.
 */
class AndroidSingBoxRuntimeAdapter(
    private val appContext: Context,
    private val launchConfigProvider: AndroidRuntimeLaunchConfigProvider? = null
) : AndroidRuntimeAdapter {

    private companion object {
        /**
         * Together with STOP_WAIT_INTERVAL_MS this bounds the stop wait to 20 × 150 ms, about 3
         * seconds, plus one final registry read.
         */
        const val STOP_WAIT_ATTEMPTS = 20
        const val STOP_WAIT_INTERVAL_MS = 150L
        // Gap between stopRuntime() and the restarted start, so the old service's tun
        // close can finish before the new service opens it.
        const val RESTART_COOLDOWN_MS = 500L
        /**
         * Log files of at most 18,000 bytes are read whole; larger ones are cut to their last
         * 18,000 bytes.
         */
        const val RUNTIME_LOG_TAIL_BYTES = 18_000L
    }

    private val files = AndroidSingBoxRuntimeFiles(appContext)
    /**
     * Lazy, so the libbox paths are resolved only when a start gets far enough to write its
     * summaries.
     */
    private val libboxEnvironment by lazy { AndroidSingBoxLibboxEnvironmentResolver.resolve(appContext) }

    override suspend fun startRuntime(transportVariant: AndroidTransportVariant): AndroidRuntimeFacts {
        return startOrRestartRuntime(
            action = AndroidSingBoxVpnServiceContract.ACTION_START,
            transportVariant = transportVariant,
            networkChangedContext = false
        )
    }

    override suspend fun restartRuntime(
        transportVariant: AndroidTransportVariant,
        networkChangedContext: Boolean
    ): AndroidRuntimeFacts {
        // stopRuntime returns at once when the registry already shows a stopped runtime, so
        // restarting a stopped runtime costs only the cooldown.
        stopRuntime()
        // Cooldown between stopping and restarting the service (see RESTART_COOLDOWN_MS).
        delay(RESTART_COOLDOWN_MS)
        return startOrRestartRuntime(
            action = AndroidSingBoxVpnServiceContract.ACTION_RESTART,
            transportVariant = transportVariant,
            networkChangedContext = networkChangedContext
        )
    }

    /**
     * Any exception from startService is discarded, so the caller gets no sign that the intent was
     * not delivered.
     */
    override fun signalNetworkWaiting() {
        runCatching {
            appContext.startService(
                AndroidSingBoxVpnServiceContract.intentFor(
                    context = appContext,
                    action = AndroidSingBoxVpnServiceContract.ACTION_NETWORK_WAITING
                )
            )
        }
    }

    override suspend fun stopRuntime(): AndroidRuntimeFacts {
        val currentFacts = AndroidVpnRuntimeRegistry.current()
        // Both conditions must hold to skip the stop: a service that is not running but whose
        // state is, say, UNKNOWN still gets a stop intent.
        if (!currentFacts.serviceRunning && currentFacts.runtimeState == AndroidRuntimeStateSummary.STOPPED) {
            return currentFacts
        }
        val stopIntent = AndroidSingBoxVpnServiceContract.intentFor(
            context = appContext,
            action = AndroidSingBoxVpnServiceContract.ACTION_STOP
        )
        val stopError = runCatching {
            appContext.startService(stopIntent)
        }.exceptionOrNull()

        // These facts assume success: STOPPED if the intent was delivered, UNKNOWN if startService
        // threw. The permission state is queried again rather than copied from the registry.
        val facts = AndroidRuntimeFacts(
            runtimeState = if (stopError == null) {
                AndroidRuntimeStateSummary.STOPPED
            } else {
                AndroidRuntimeStateSummary.UNKNOWN
            },
            permissionState = if (prepareVpnPermissionIntent() == null) {
                AndroidVpnPermissionState.GRANTED
            } else {
                AndroidVpnPermissionState.REQUIRED
            },
            rawError = stopError?.let { error ->
                "singbox_vpn_service_stop_failed: ${error.message ?: error.javaClass.simpleName}"
            },
            serviceRunning = false
        ).let { initialStopFacts ->
            if (stopError == null) {
                // Polling happens only when the intent went out. If the service never reports a
                // stop, these STOPPED facts are what is returned and stored.
                awaitRuntimeStopped(initialStopFacts)
            } else {
                initialStopFacts
            }
        }

        // The registry is overwritten with the result even when the poll timed out, so it then
        // shows the assumed STOPPED facts rather than the service's own report.
        AndroidVpnRuntimeRegistry.update(facts)
        return facts
    }

    override suspend fun currentFacts(): AndroidRuntimeFacts {
        return AndroidVpnRuntimeRegistry.current()
    }

    /**
     * Returns a short reason for the most recent runtime start failure, or null if none
     * can be found. It never affects runtime state — it is a pure read over the tails of
     * the crash log and the runtime log.
     */
    override suspend fun describeFailedStart(): String? = withContext(Dispatchers.IO) {
        runCatching {
            val crash = readTailOrNull(files.lastCrashLogFile)
            val runtime = readTailOrNull(files.runtimeLogFile)
            // The crash log wins, and the runtime log is consulted only when the crash log yields
            // nothing. The never_started prefix is judged from the runtime log whichever source
            // produced the reason.
            val parsed = RuntimeFailureDigest.summarise(crash)
                ?: RuntimeFailureDigest.summarise(runtime)
            parsed?.let { reason ->
                // Mark reasons coming from a runtime that never started.
                if (RuntimeFailureDigest.neverStarted(runtime)) "never_started: $reason" else reason
            }
        }.getOrNull()
    }

    private fun readTailOrNull(file: File): String? {
        return runCatching {
            // Since runCatching is inline, this return leaves readTailOrNull itself, giving null
            // for a missing or empty file.
            if (!file.exists() || file.length() == 0L) return null
            if (file.length() <= RUNTIME_LOG_TAIL_BYTES) {
                file.readText()
            } else {
                file.randomAccessFile().use { raf ->
                    raf.seek(raf.length() - RUNTIME_LOG_TAIL_BYTES)
                    val bytes = ByteArray(RUNTIME_LOG_TAIL_BYTES.toInt())
                    // A single read may return fewer bytes than requested; only the bytes actually
                    // read are decoded.
                    val read = raf.read(bytes)
                    if (read <= 0) null else String(bytes, 0, read, Charsets.UTF_8)
                }
            }
        }.getOrNull()
    }

    /**
     * Opening in read mode throws FileNotFoundException when the file is absent; readTailOrNull's
     * runCatching absorbs it.
     */
    @Throws(FileNotFoundException::class)
    private fun File.randomAccessFile(): RandomAccessFile = RandomAccessFile(this, "r")

    override fun prepareVpnPermissionIntent(): Intent? {
        // VpnService.prepare returns null once the user has consented to this app acting as a VPN;
        // otherwise it returns the intent that shows the consent dialog.
        return VpnService.prepare(appContext)
    }

    private fun startOrRestartRuntime(
        action: String,
        transportVariant: AndroidTransportVariant,
        networkChangedContext: Boolean
    ): AndroidRuntimeFacts {
        val prepareIntent = prepareVpnPermissionIntent()
        files.prepare()

        // Without permission, no service is contacted. The plan file and the registry both record
        // the STOPPED, REQUIRED outcome.
        if (prepareIntent != null) {
            files.lastLaunchPlanFile.writeText(
                buildString {
                    appendLine("status: vpn_permission_required")
                    appendLine("transport: ${transportVariant.name}")
                    append("permissionState: REQUIRED")
                }.trim()
            )
            return AndroidRuntimeFacts(
                runtimeState = AndroidRuntimeStateSummary.STOPPED,
                activeTransport = transportVariant,
                permissionState = AndroidVpnPermissionState.REQUIRED,
                serviceRunning = false,
                rawError = "vpn_permission_required"
            ).also(AndroidVpnRuntimeRegistry::update)
        }

        val launchConfig = launchConfigProvider?.resolve(transportVariant)
        // A provider that returns null is reported as unavailable. Having no provider at all is
        // reported separately as missing, in the next check.
        if (launchConfigProvider != null && launchConfig == null) {
            files.lastLaunchPlanFile.writeText(
                buildString {
                    appendLine("status: launch_config_unavailable")
                    appendLine("transport: ${transportVariant.name}")
                    append("permissionState: GRANTED")
                }.trim()
            )
            return AndroidRuntimeFacts(
                runtimeState = AndroidRuntimeStateSummary.STOPPED,
                activeTransport = transportVariant,
                permissionState = AndroidVpnPermissionState.GRANTED,
                serviceRunning = false,
                rawError = "singbox_launch_config_unavailable"
            ).also(AndroidVpnRuntimeRegistry::update)
        }
        // Past this check launchConfig is smart-cast to non-null for the rest of the method.
        if (launchConfig == null) {
            return AndroidRuntimeFacts(
                runtimeState = AndroidRuntimeStateSummary.STOPPED,
                activeTransport = transportVariant,
                permissionState = AndroidVpnPermissionState.GRANTED,
                serviceRunning = false,
                rawError = "singbox_launch_config_missing"
            ).also(AndroidVpnRuntimeRegistry::update)
        }

        // Any exception from the probe, the draft build, a file write or the error() call below
        // ends up in getOrElse and becomes a STOPPED result.
        return runCatching {
            val networkCondition = AndroidNetworkConditionProbe.probe(appContext)
            val draft = AndroidSingBoxConfigBuilder.buildDraft(
                rawClientConfigJson = launchConfig.clientConfigJson,
                transportVariant = transportVariant,
                networkConditions = networkCondition
            )
            files.lastDraftConfigFile.writeText(draft.json)
            // The service is pointed at activeConfigFile. lastDraftConfigFile holds an identical
            // copy for diagnostics.
            files.activeConfigFile.writeText(draft.json)
            files.preserveCrashLog()
            // preserveCrashLog runs first, then the runtime log is emptied, so describeFailedStart
            // later tails output from this attempt only.
            files.runtimeLogFile.writeText("")
            files.lastDraftSummaryFile.writeText(
                buildString {
                    appendLine("status: draft_generated")
                    appendLine("transport: ${draft.transportVariant.name}")
                    appendLine("server: ${draft.serverAddress}:${draft.serverPort}")
                    appendLine("networkClass: ${draft.networkClass.name}")
                    appendLine("effectiveMtu: ${draft.effectiveMtu}")
                    appendLine("isMetered: ${networkCondition.isMetered}")
                    appendLine("profileHost: ${launchConfig.profileHost ?: "none"}")
                    appendLine("libboxBasePath: ${libboxEnvironment.basePath}")
                    appendLine("libboxWorkingPath: ${libboxEnvironment.workingPath}")
                    appendLine("libboxTempPath: ${libboxEnvironment.tempPath}")
                    // If Libbox.version() throws, the summary says unavailable instead of failing
                    // the start.
                    append("libboxVersion: ${runCatching { Libbox.version() }.getOrDefault("unavailable")}")
                }.trim()
            )

            // The intent carries the config and log paths, so the service reads the files written
            // just above.
            val startIntent = AndroidSingBoxVpnServiceContract.intentFor(
                context = appContext,
                action = action,
                transportVariant = transportVariant,
                configPath = files.activeConfigFile.absolutePath,
                profileHost = launchConfig.profileHost,
                runtimeLogPath = files.runtimeLogFile.absolutePath,
                networkChangedRestart = networkChangedContext
            )
            val serviceStartError = runCatching {
                // startForegroundService obliges the service to call startForeground within the
                // platform's time limit.
                ContextCompat.startForegroundService(appContext, startIntent)
            }.exceptionOrNull()
            val launchStatus = if (serviceStartError == null) {
                "service_start_requested"
            } else {
                "service_start_failed"
            }
            // The plan file is written before the failure check, so it records the start error
            // too.
            files.lastLaunchPlanFile.writeText(
                buildString {
                    appendLine("status: $launchStatus")
                    appendLine("transport: ${transportVariant.name}")
                    appendLine("profileHost: ${launchConfig.profileHost ?: "none"}")
                    appendLine("draftConfigFile: ${files.lastDraftConfigFile.absolutePath}")
                    appendLine("activeConfigFile: ${files.activeConfigFile.absolutePath}")
                    appendLine("runtimeLogFile: ${files.runtimeLogFile.absolutePath}")
                    appendLine("libboxBasePath: ${libboxEnvironment.basePath}")
                    appendLine("libboxWorkingPath: ${libboxEnvironment.workingPath}")
                    appendLine("libboxTempPath: ${libboxEnvironment.tempPath}")
                    appendLine("libboxVersion: ${runCatching { Libbox.version() }.getOrDefault("unavailable")}")
                    appendLine("permissionState: GRANTED")
                    appendLine("error: ${serviceStartError?.message ?: "none"}")
                    appendLine("launchMode: libbox_vpn_service")
                    appendLine("engineDiagnostics:")
                    appendLine("engine: libbox_vpn_service")
                    appendLine("transport: ${transportVariant.name}")
                    appendLine("profileHost: ${launchConfig.profileHost ?: "none"}")
                    appendLine("configPath: ${files.activeConfigFile.absolutePath}")
                    append("runtimeLogPath: ${files.runtimeLogFile.absolutePath}")
                }.trim()
            )

            if (serviceStartError != null) {
                // error() throws IllegalStateException. getOrElse below catches it and uses its
                // message as rawError.
                error("singbox_vpn_service_start_failed: ${serviceStartError.message ?: serviceStartError.javaClass.simpleName}")
            }

            // STARTING with serviceRunning = true only reflects that the start was requested; the
            // service's real state reaches the registry separately.
            AndroidRuntimeFacts(
                runtimeState = AndroidRuntimeStateSummary.STARTING,
                activeTransport = transportVariant,
                permissionState = AndroidVpnPermissionState.GRANTED,
                serviceRunning = true
            )
        }.getOrElse { error ->
            val currentDraftSummary = if (files.lastDraftSummaryFile.exists()) {
                files.lastDraftSummaryFile.readText()
            } else {
                null
            }
            files.lastDraftSummaryFile.writeText(
                buildString {
                    appendLine("status: start_failed")
                    appendLine("transport: ${transportVariant.name}")
                    appendLine("error: ${error.message ?: error.javaClass.simpleName}")
                    if (!currentDraftSummary.isNullOrBlank()) {
                        appendLine("previousDraft:")
                        append(currentDraftSummary)
                    }
                }.trim()
            )

            AndroidRuntimeFacts(
                runtimeState = AndroidRuntimeStateSummary.STOPPED,
                activeTransport = transportVariant,
                permissionState = AndroidVpnPermissionState.GRANTED,
                serviceRunning = false,
                rawError = error.message ?: error.javaClass.simpleName
            )
        }.also { facts ->
            AndroidVpnRuntimeRegistry.update(facts)
        }
    }

    private suspend fun awaitRuntimeStopped(initialFacts: AndroidRuntimeFacts): AndroidRuntimeFacts {
        // Returns at the first poll that shows the service stopped; a stop seen on the third poll
        // returns after about 450 ms.
        repeat(STOP_WAIT_ATTEMPTS) {
            delay(STOP_WAIT_INTERVAL_MS)
            val observedFacts = AndroidVpnRuntimeRegistry.current()
            if (!observedFacts.serviceRunning &&
                observedFacts.runtimeState == AndroidRuntimeStateSummary.STOPPED
            ) {
                return observedFacts
            }
        }

        // One last read after the loop. If the runtime still isn't stopped, the facts built by
        // stopRuntime are returned instead of the observed ones.
        val postStopFacts = AndroidVpnRuntimeRegistry.current()
        return if (!postStopFacts.serviceRunning &&
            postStopFacts.runtimeState == AndroidRuntimeStateSummary.STOPPED
        ) {
            postStopFacts
        } else {
            initialFacts
        }
    }
}
