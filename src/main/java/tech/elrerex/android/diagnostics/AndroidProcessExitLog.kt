/*
 * Copies the most recent non-user-initiated process exit reported by the system into a private app
 * file, and reads it back. captureLatest queries exit history, formats timestamp, reason,
 * importance, status, description and an optional trace excerpt, then overwrites the file. Any
 * failure inside capture is swallowed, leaving the previous file untouched. On devices below API
 * level R it does nothing.
 */
package tech.elrerex.android.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AndroidProcessExitLog {
    private const val FILE_NAME = "elrerex-last-process-exit.log"

    fun captureLatest(appContext: Context) {
        // getHistoricalProcessExitReasons and ApplicationExitInfo exist only from API level R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        runCatching {
            // A return inside runCatching's lambda leaves captureLatest entirely, so nothing is
            // written when the service or a matching exit is absent.
            val activityManager = appContext.getSystemService(ActivityManager::class.java) ?: return
            // A null package means this app, pid 0 means any process, and at most 10 records are
            // examined; exits the user asked for or stopped are skipped.
            val latest = activityManager
                .getHistoricalProcessExitReasons(null, 0, 10)
                .firstOrNull { exitInfo ->
                    exitInfo.reason != ApplicationExitInfo.REASON_USER_REQUESTED &&
                        exitInfo.reason != ApplicationExitInfo.REASON_USER_STOPPED
                }
                ?: return

            val detail = buildString {
                appendLine("timestamp: ${timestamp(latest.timestamp)}")
                appendLine("reason: ${reasonName(latest.reason)}")
                appendLine("importance: ${latest.importance}")
                appendLine("status: ${latest.status}")
                appendLine("description: ${latest.description ?: "none"}")
                readTracePreview(latest)?.let { preview ->
                    appendLine("trace:")
                    append(preview)
                }
            }.trim()

            write(appContext, detail)
        }
    }

    fun read(appContext: Context): String? {
        return runCatching {
            appContext.openFileInput(FILE_NAME).bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Opening with MODE_PRIVATE replaces earlier contents, so only one exit record is kept.
     */
    private fun write(appContext: Context, detail: String) {
        appContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE).bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write(detail)
            writer.flush()
        }
    }

    private fun timestamp(value: Long): String {
        // A zero or negative time prints "unknown" rather than the epoch.
        if (value <= 0L) {
            return "unknown"
        }
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(value))
    }

    private fun reasonName(reason: Int): String {
        // Unlisted codes keep their number, for example 99 becomes UNKNOWN(99).
        return when (reason) {
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            else -> "UNKNOWN($reason)"
        }
    }

    private fun readTracePreview(exitInfo: ApplicationExitInfo): String? {
        return runCatching {
            exitInfo.traceInputStream
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { reader -> reader.readText() }
        }.getOrNull()
            ?.replace("\r\n", "\n")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.lineSequence()
            ?.take(80)
            ?.joinToString("\n")
    }
}
