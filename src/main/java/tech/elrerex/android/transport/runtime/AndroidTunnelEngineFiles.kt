/*
 * Lays out a fixed folder in app-private storage for the Xray tunnel engine and copies two bundled
 * geo data files there. It returns every path in one PreparedAndroidTunnelFiles. Only prepare
 * touches the disk, and the other paths are handed back for callers to read or write.
 */
package tech.elrerex.android.transport.runtime

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Prepares runtime-local asset copies and canonical output paths used by the
 * Xray tunnel engine.
 */
internal class AndroidTunnelEngineFiles(
    appContext: Context,
) {
    private val assets = appContext.assets
    /**
     * Every runtime file sits under this one folder, so each prepare call returns the same paths.
     */
    private val rootDirectory = File(appContext.filesDir, "xray-runtime")
    private val datDirectory = File(rootDirectory, "dat")
    private val mphCacheFile = File(rootDirectory, "geo.mph")
    private val lastConfigFile = File(rootDirectory, "last-tun-config.json")
    private val lastProxyConfigFile = File(rootDirectory, "last-proxy-runtime-config.json")
    private val rawClientConfigFile = File(rootDirectory, "last-raw-client-config.json")
    private val selfCheckConfigFile = File(rootDirectory, "last-self-check-config.json")
    private val selfCheckFile = File(rootDirectory, "last-outbound-self-check.txt")
    private val bridgeReadinessFile = File(rootDirectory, "last-bridge-readiness.txt")

    /**
     * Can run on every start, because the folder creation and both copies are skipped once done.
     */
    @Throws(IOException::class)
    fun prepare(): PreparedAndroidTunnelFiles {
        // mkdirs also creates rootDirectory, and its result is ignored. A failure surfaces as an
        // IOException when the copy opens its destination.
        datDirectory.mkdirs()
        // copies bundled geo data from the assets into app-private storage
        copyAssetIfNeeded("xray/geosite.dat", File(datDirectory, "geosite.dat"))
        copyAssetIfNeeded("xray/geoip.dat", File(datDirectory, "geoip.dat"))
        return PreparedAndroidTunnelFiles(
            datDirectory = datDirectory,
            mphCacheFile = mphCacheFile,
            lastConfigFile = lastConfigFile,
            lastProxyConfigFile = lastProxyConfigFile,
            rawClientConfigFile = rawClientConfigFile,
            selfCheckConfigFile = selfCheckConfigFile,
            selfCheckFile = selfCheckFile,
            bridgeReadinessFile = bridgeReadinessFile,
        )
    }

    /**
     * Copies the asset unless the destination already exists with content.
     */
    @Throws(IOException::class)
    private fun copyAssetIfNeeded(
        assetPath: String,
        destination: File,
    ) {
        // A zero-length file counts as missing, so an empty leftover file is copied again.
        if (destination.exists() && destination.length() > 0L) return
        destination.parentFile?.mkdirs()
        // use closes both streams even if the copy throws, and outputStream truncates any existing
        // destination first.
        assets.open(assetPath).use { input ->
            destination.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }
}
