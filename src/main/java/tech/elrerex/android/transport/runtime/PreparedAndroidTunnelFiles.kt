package tech.elrerex.android.transport.runtime

import java.io.File

/**
 * Holds the set of file locations used by the tunnel runtime as plain references; it creates and
 * reads nothing.
 */
internal data class PreparedAndroidTunnelFiles(
    val datDirectory: File,
    val mphCacheFile: File,
    val lastConfigFile: File,
    val lastProxyConfigFile: File,
    val rawClientConfigFile: File,
    val selfCheckConfigFile: File,
    val selfCheckFile: File,
    val bridgeReadinessFile: File,
)
