package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import java.io.File

/**
 * Resolves the libbox/runtime filesystem layout from the application context,
 * creating the directories if needed.
 *
 * Layout:
 *   basePath    = <filesDir>/sing-box-libbox
 *   workingPath = <externalFilesDir ?: filesDir>/sing-box-work
 *   tempPath    = <cacheDir>/sing-box-temp
 */
object AndroidSingBoxLibboxEnvironmentResolver {

    fun resolve(appContext: Context): AndroidSingBoxLibboxEnvironment {
        // mkdirs returns false when the directory already exists, so its result is not checked.
        val baseDir = File(appContext.filesDir, "sing-box-libbox").apply { mkdirs() }
        // getExternalFilesDir returns null when shared storage is unavailable; work files then
        // fall back to internal storage.
        val workDirRoot = appContext.getExternalFilesDir(null) ?: appContext.filesDir
        val workingDir = File(workDirRoot, "sing-box-work").apply { mkdirs() }
        val tempDir = File(appContext.cacheDir, "sing-box-temp").apply { mkdirs() }

        return AndroidSingBoxLibboxEnvironment(
            basePath = baseDir.absolutePath,
            workingPath = workingDir.absolutePath,
            tempPath = tempDir.absolutePath,
        )
    }
}
