package tech.elrerex.android.transport.diagnostics

/**
 * Support summary built from a diagnostics snapshot.
 */
data class AndroidSupportSummary(
    val title: String,
    val headline: String,
    val body: String,
    val generatedAtEpochMs: Long,
)
