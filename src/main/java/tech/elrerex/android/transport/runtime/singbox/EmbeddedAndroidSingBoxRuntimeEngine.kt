/*
 * Launches a sing-box executable as a child process and reports the outcome with a diagnostic
 * text. start first stops any earlier process, extracts the embedded assets and resolves the
 * executable. It then rejects a missing artifact, a shared library, a file under the app files
 * directory and a missing config before launching. A launch counts as successful when the process
 * is still alive after a fixed pause; only then is it kept in runningProcess, which stop destroys.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import java.io.File

class EmbeddedAndroidSingBoxRuntimeEngine(
    private val appContext: Context,
) : AndroidSingBoxRuntimeEngine {
    /**
     * Set only after a successful start and cleared by stop.
     */
    private var runningProcess: Process? = null
    private val assetExtractor = AndroidSingBoxAssetExtractor(appContext)
    private val artifactLocator = AndroidSingBoxArtifactLocator(appContext)

    override fun start(request: AndroidSingBoxRuntimeStartRequest): AndroidSingBoxRuntimeStartResult {
        // Stopping first means a repeated start never leaves an earlier process running untracked.
        stop()
        val extractedArtifacts = assetExtractor.prepareEmbeddedArtifacts()
        val resolution = artifactLocator.resolve()
        val artifact = resolution.executableFile
        // Built before any check, so every failure result reports the extracted artifacts, the
        // checked locations and what was resolved.
        val diagnosticSummary = buildString {
            appendLine("engine: embedded_singbox")
            appendLine("transport: ${request.transportVariant.name}")
            appendLine("profileHost: ${request.profileHost ?: "none"}")
            appendLine("extractedArtifacts: ${extractedArtifacts.joinToString(" | ").ifBlank { "none" }}")
            appendLine("checkedLocations: ${resolution.checkedLocations.joinToString(" | ").ifBlank { "none" }}")
            append("resolvedArtifact: ${artifact?.absolutePath ?: "none"}")
        }
        if (artifact == null) {
            return AndroidSingBoxRuntimeStartResult(
                ok = false,
                errorMessage = "singbox_embedded_runtime_missing; checked=${resolution.checkedLocations.joinToString(" | ")}",
                diagnosticSummary = diagnosticSummary,
            )
        }
        // This engine only launches executables as processes, so a .so artifact is refused here.
        if (artifact.extension.equals("so", ignoreCase = true)) {
            return AndroidSingBoxRuntimeStartResult(
                ok = false,
                errorMessage = "singbox_embedded_runtime_library_not_wired; artifact=${artifact.absolutePath}",
                diagnosticSummary = diagnosticSummary,
            )
        }
        // Any artifact under filesDir is refused before launch, and the summary gains a blocker
        // line.
        if (artifact.absolutePath.startsWith(appContext.filesDir.absolutePath)) {
            return AndroidSingBoxRuntimeStartResult(
                ok = false,
                errorMessage =
                    "singbox_binary_in_android_files_dir_not_executable; requires_native_library_or_supported_launcher",
                diagnosticSummary = diagnosticSummary + "\nblocker: android_app_private_storage_is_noexec",
            )
        }
        // A null or blank path yields singbox_config_file_missing, while a path that is set but
        // absent yields singbox_config_file_not_found.
        val configFile =
            request.configFilePath
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
        if (configFile == null) {
            return AndroidSingBoxRuntimeStartResult(
                ok = false,
                errorMessage = "singbox_config_file_missing",
                diagnosticSummary = diagnosticSummary,
            )
        }
        if (!configFile.exists()) {
            return AndroidSingBoxRuntimeStartResult(
                ok = false,
                errorMessage = "singbox_config_file_not_found; path=${request.configFilePath}",
                diagnosticSummary = diagnosticSummary,
            )
        }
        // Fallback order: the requested directory, then the config file's parent, then the
        // artifact's parent.
        val workingDirectory =
            request.workingDirectoryPath
                ?.let(::File)
                ?: configFile.parentFile
                ?: artifact.parentFile
        val runtimeLogFile =
            request.logFilePath
                ?.let(::File)
        // Failure to set the executable bit is ignored on its own, so it cannot stop the launch
        // attempt.
        runCatching {
            artifact.setExecutable(true, true)
        }
        // Any exception in this block, including one from ProcessBuilder.start or the !! below,
        // becomes a failed result. Messages containing error=13 or Permission denied are reported
        // as a noexec failure.
        return runCatching {
            runtimeLogFile?.parentFile?.mkdirs()
            // Truncating the log before each launch means a tail read after an early exit holds
            // only this run's output.
            runtimeLogFile?.writeText("")
            val command = buildLaunchCommand(
                artifact = artifact,
                configFile = configFile,
                workingDirectory = workingDirectory!!,
            )
            val process =
                ProcessBuilder(command)
                    .directory(workingDirectory)
                    .redirectErrorStream(true)
                    .apply {
                        // stdout, with stderr merged into it, is appended to the log file. Without
                        // a log path it is discarded, since a pipe that nothing reads would fill
                        // and block the process.
                        runtimeLogFile?.let { redirectOutput(ProcessBuilder.Redirect.appendTo(it)) }
                            ?: redirectOutput(ProcessBuilder.Redirect.to(File("/dev/null")))
                    }
                    .start()
            // This blocks the calling thread for 1200 ms. A process that exits after this pause
            // still counts as started.
            Thread.sleep(PROCESS_START_SETTLE_MS)
            if (process.isAlive) {
                runningProcess = process
                AndroidSingBoxRuntimeStartResult(
                    ok = true,
                    diagnosticSummary =
                        diagnosticSummary +
                            "\nlaunchCommand: ${command.joinToString(" ")}",
                )
            } else {
                // exitValue throws while the process is still running, so a failure here just
                // leaves the exit code out of the message.
                val exitCode = runCatching { process.exitValue() }.getOrNull()
                val failureDetail = buildString {
                    append("singbox_process_exited_early")
                    if (exitCode != null) {
                        append("; exitCode=$exitCode")
                    }
                    // Takes the last 1200 characters of the log, trimmed, with newlines turned
                    // into spaces so the error message stays on one line.
                    val logTail =
                        runtimeLogFile
                            ?.takeIf(File::exists)
                            ?.readText()
                            ?.takeLast(LOG_TAIL_CHARS)
                            ?.trim()
                    if (!logTail.isNullOrBlank()) {
                        append("; logTail=").append(logTail.replace('\n', ' '))
                    }
                }
                AndroidSingBoxRuntimeStartResult(
                    ok = false,
                    errorMessage = failureDetail,
                    diagnosticSummary =
                        diagnosticSummary +
                            "\nlaunchCommand: ${command.joinToString(" ")}",
                )
            }
        }.getOrElse { throwable ->
            AndroidSingBoxRuntimeStartResult(
                ok = false,
                errorMessage =
                    if (throwable.message.orEmpty().contains("error=13", ignoreCase = true) ||
                        throwable.message.orEmpty().contains("Permission denied", ignoreCase = true)
                    ) {
                        "singbox_process_start_failed_noexec; android private app storage does not allow executing extracted binaries"
                    } else {
                        "singbox_process_start_failed: ${throwable.message ?: throwable.javaClass.simpleName}"
                    },
                diagnosticSummary = diagnosticSummary,
            )
        }
    }

    override fun stop() {
        runningProcess?.destroy()
        runningProcess = null
    }

    /**
     * The command is executable -D workingDirectory -c configFile run, all given as absolute
     * paths.
     */
    private fun buildLaunchCommand(
        artifact: File,
        configFile: File,
        workingDirectory: File,
    ): List<String> =
        listOf(
            artifact.absolutePath,
            "-D",
            workingDirectory.absolutePath,
            "-c",
            configFile.absolutePath,
            "run",
        )

    private companion object {
        // Both values are 1200, but one counts characters and the other milliseconds.
        const val LOG_TAIL_CHARS = 1_200
        const val PROCESS_START_SETTLE_MS = 1_200L
    }
}
