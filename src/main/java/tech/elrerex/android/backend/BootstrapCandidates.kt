/*
 * Merges candidate URLs in primary, cached, embedded order, trimming whitespace and trailing
 * slashes. It drops blanks and keeps only the first occurrence of each URL.
 */
package tech.elrerex.android.backend

object BootstrapCandidates {
    fun merge(primary: String, cached: List<String>, embedded: List<String>): List<String> {
        val out = mutableListOf<String>()
        listOf(primary).plus(cached).plus(embedded).forEach { candidate ->
            val normalized = candidate.trim().trimEnd('/')
            if (normalized.isNotBlank() && normalized !in out) out += normalized
        }
        return out
    }
}
