/*
 * One history entry: a role string and its text.
 */
package tech.elrerex.android.backend

data class BackendSupportHistoryItem(
    val role: String,
    val text: String,
)
