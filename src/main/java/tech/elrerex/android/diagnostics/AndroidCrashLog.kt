/*
 * Keeps a record of the last uncaught exception in one private app file and reads it back later.
 * install wraps the current default handler: the new handler writes a title, thread name, time and
 * stack trace, then hands the throwable on to the earlier handler. Each write replaces the file's
 * contents, so only the latest record survives.
 */
package tech.elrerex.android.diagnostics

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AndroidCrashLog {
    private const val FILE_NAME = "elrerex-last-crash.log"

    fun install(appContext: Context) {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // runCatching stops a failed write from skipping the call to the earlier handler
                // below.
                write(
                    appContext = appContext,
                    title = "uncaught_exception",
                    detail = buildString {
                        appendLine("thread: ${thread.name}")
                        appendLine("time: ${timestamp()}")
                        append(renderThrowable(throwable))
                    },
                )
            }
            // Chaining lets any handler installed before this one still see the crash; with none,
            // nothing more happens here.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    fun write(appContext: Context, title: String, detail: String) {
        // MODE_PRIVATE without append truncates the file, overwriting any earlier record.
        appContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE).bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write("title: $title\n")
            writer.write(detail)
            writer.flush()
        }
    }

    fun read(appContext: Context): String? {
        // A missing or unreadable file gives null, and so does a blank one.
        return runCatching {
            appContext.openFileInput(FILE_NAME).bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun renderThrowable(throwable: Throwable): String {
        val stringWriter = StringWriter()
        PrintWriter(stringWriter).use { writer ->
            throwable.printStackTrace(writer)
        }
        return stringWriter.toString()
    }

    private fun timestamp(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }
}
