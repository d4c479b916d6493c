/*
 * Locator result: the found executable or null, plus every path examined.
 */
package tech.elrerex.android.transport.runtime.singbox

import java.io.File

data class AndroidSingBoxArtifactResolution(
    val executableFile: File?,
    val checkedLocations: List<String>,
)
