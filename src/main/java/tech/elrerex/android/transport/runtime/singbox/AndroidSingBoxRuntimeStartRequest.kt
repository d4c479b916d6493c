package tech.elrerex.android.transport.runtime.singbox

import tech.elrerex.android.transport.model.AndroidTransportVariant

/**
 * configJson is always required, even when configFilePath is also given.
 */
data class AndroidSingBoxRuntimeStartRequest(
    val transportVariant: AndroidTransportVariant,
    val configJson: String,
    val profileHost: String? = null,
    /** Path of the active config file. */
    val configFilePath: String? = null,
    /** sing-box runtime working directory. */
    val workingDirectoryPath: String? = null,
    /** Runtime stderr log path for this attempt. */
    val logFilePath: String? = null,
)
