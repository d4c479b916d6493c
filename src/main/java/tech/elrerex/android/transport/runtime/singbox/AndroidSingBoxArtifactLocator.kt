/*
 * Finds the sing-box executable by checking a fixed, ordered list of paths and taking the first
 * file that exists and is non-empty. Files placed under filesDir by AndroidSingBoxAssetExtractor
 * are only found if extraction has already run; the list also covers the app's native library
 * directory.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import android.os.Build
import java.io.File

class AndroidSingBoxArtifactLocator(
    private val appContext: Context,
) {
    fun resolve(): AndroidSingBoxArtifactResolution {
        val checked = mutableListOf<String>()
        val supportedAbis = Build.SUPPORTED_ABIS?.toList().orEmpty()
        // Order is priority: flat filesDir copies first, then per-ABI copies in the device's
        // preferred ABI order, then nativeLibraryDir; a device with two ABIs gives 4 + 4 + 2 = 10
        // candidates.
        val candidates = buildList {
            add(File(appContext.filesDir, "sing-box-runtime/bin/sing-box"))
            add(File(appContext.filesDir, "sing-box-runtime/bin/sing-box.exe"))
            add(File(appContext.filesDir, "sing-box-runtime/bin/libsing-box.so"))
            add(File(appContext.filesDir, "sing-box-runtime/bin/libbox.so"))
            for (abi in supportedAbis) {
                add(File(appContext.filesDir, "sing-box-runtime/bin/$abi/sing-box"))
                add(File(appContext.filesDir, "sing-box-runtime/bin/$abi/libsing-box.so"))
            }
            add(File(appContext.applicationInfo.nativeLibraryDir, "libsing-box.so"))
            add(File(appContext.applicationInfo.nativeLibraryDir, "libbox.so"))
        }

        var executable: File? = null
        for (candidate in candidates) {
            // Each path is recorded before it is tested, so checkedLocations ends with the chosen
            // file, or lists every candidate when none qualifies.
            checked += candidate.absolutePath
            if (candidate.exists() && candidate.length() > 0L) {
                executable = candidate
                break
            }
        }
        return AndroidSingBoxArtifactResolution(
            executableFile = executable,
            checkedLocations = checked,
        )
    }
}
