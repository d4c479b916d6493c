package tech.elrerex.android.transport.runtime.singbox

/**
 * rawError and diagnosticSummary default to null, so a success needs only started.
 */
data class AndroidSingBoxRuntimeStartResult(
    val started: Boolean,
    val rawError: String? = null,
    val diagnosticSummary: String? = null,
)
