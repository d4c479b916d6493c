/*
 * Copies bundled sing-box binaries from the app's assets into filesDir/sing-box-runtime/bin, where
 * the locator looks for them, and returns the absolute paths of the files now present. Each listed
 * asset is tried on its own, so assets absent from the package or failing to copy are skipped
 * without an error and do not stop the rest.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import java.io.File

class AndroidSingBoxAssetExtractor(
    private val appContext: Context,
) {
    fun prepareEmbeddedArtifacts(): List<String> {
        val extracted = mutableListOf<String>()
        val outputRoot = File(appContext.filesDir, "sing-box-runtime/bin")
        outputRoot.mkdirs()
        for (assetPath in ASSET_CANDIDATES) {
            // Stripping the asset folder keeps the subfolder layout: sing-box/arm64-v8a/sing-box
            // becomes bin/arm64-v8a/sing-box.
            val outputFile = File(outputRoot, assetPath.removePrefix("sing-box/"))
            outputFile.parentFile?.mkdirs()
            // A non-empty file already on disk is reported as extracted and kept as is, never
            // recopied; an empty file is overwritten.
            if (outputFile.exists() && outputFile.length() > 0L) {
                extracted += outputFile.absolutePath
                continue
            }
            val ok = runCatching {
                appContext.assets.open(assetPath).use { input ->
                    outputFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // Sets the file executable for its owner only; the path is added only once the
                // copy and this call finish without throwing.
                outputFile.setExecutable(true, true)
                extracted += outputFile.absolutePath
            }.isSuccess
            if (!ok) {
                // Drop a partially written file so it is not mistaken for a valid artifact.
                runCatching { outputFile.delete() }
            }
        }
        return extracted
    }

    private companion object {
        /**
         * Asset paths under the sing-box folder, tried in this order.
         */
        val ASSET_CANDIDATES = listOf(
            "sing-box/sing-box",
            "sing-box/sing-box.exe",
            "sing-box/libsing-box.so",
            "sing-box/libbox.so",
            "sing-box/arm64-v8a/sing-box",
            "sing-box/armeabi-v7a/sing-box",
            "sing-box/x86_64/sing-box",
            "sing-box/x86/sing-box",
            "sing-box/arm64-v8a/libsing-box.so",
            "sing-box/armeabi-v7a/libsing-box.so",
            "sing-box/x86_64/libsing-box.so",
            "sing-box/x86/libsing-box.so",
        )
    }
}
