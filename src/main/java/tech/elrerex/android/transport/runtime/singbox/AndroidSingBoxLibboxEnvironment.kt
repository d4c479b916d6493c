/*
 * Absolute libbox directory paths, built by the resolver and passed to Libbox.setup.
 */
package tech.elrerex.android.transport.runtime.singbox

data class AndroidSingBoxLibboxEnvironment(
    val basePath: String,
    val workingPath: String,
    val tempPath: String,
)
