package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import java.io.File
import java.time.Instant

/**
 * On-disk layout for one sing-box runtime attempt.
 *
 * All files live directly under `Context.filesDir/sing-box-runtime/`.
 */
internal class AndroidSingBoxRuntimeFiles(
    private val appContext: Context,
) {
    /**
     * Names are fixed, so each attempt overwrites the previous attempt's files.
     */
    val rootDirectory: File = File(appContext.filesDir, "sing-box-runtime")

    val lastDraftConfigFile: File = File(rootDirectory, "last-sing-box-draft-config.json")

    val lastDraftSummaryFile: File = File(rootDirectory, "last-sing-box-draft-summary.txt")

    val lastLaunchPlanFile: File = File(rootDirectory, "last-sing-box-launch-plan.txt")

    val activeConfigFile: File = File(rootDirectory, "active-sing-box-config.json")

    /** Runtime log holding libbox stderr. */
    val runtimeLogFile: File = File(rootDirectory, "last-sing-box-runtime.log")

    /** Preserved Go-panic evidence, written only when detected. */
    val lastCrashLogFile: File = File(rootDirectory, "last-sing-box-crash.log")

    /** Create [rootDirectory] if it does not yet exist. */
    fun prepare() {
        // Must run before any file here is written, because writeText does not create parent
        // directories.
        rootDirectory.mkdirs()
    }

    /**
     * If the engine stderr log contains a Go panic signature, copy it to
     * [lastCrashLogFile] with a short header. Failures are ignored.
     */
    fun preserveCrashLog() {
        // Any read or write exception is swallowed. A missing or panic-free log leaves an earlier
        // crash log in place.
        runCatching {
            if (!runtimeLogFile.exists()) return@runCatching
            val content = runtimeLogFile.readText()
            if (!looksLikeGoPanic(content)) return@runCatching
            val header = buildString {
                appendLine("capturedAt: ${Instant.now()}")
                appendLine("source: ${runtimeLogFile.name} (libbox stderr)")
                appendLine("---")
            }
            lastCrashLogFile.writeText(header + content)
        }
    }

    private fun looksLikeGoPanic(log: String): Boolean =
        PANIC_MARKERS.any { log.contains(it) }

    private companion object {
        /**
         * These are plain substring checks, so any log line containing one counts as a panic.
         */
        val PANIC_MARKERS = listOf(
            "panic: ",
            "fatal error: ",
            "goroutine ",
            "signal SIGABRT",
            "signal SIGSEGV",
        )
    }
}
