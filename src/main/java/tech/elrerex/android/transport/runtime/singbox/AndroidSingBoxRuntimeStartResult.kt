package tech.elrerex.android.transport.runtime.singbox

/**
 * errorMessage and diagnosticSummary default to null, so a success needs only ok.
 */
data class AndroidSingBoxRuntimeStartResult(
    val ok: Boolean,
    val errorMessage: String? = null,
    val diagnosticSummary: String? = null,
)
