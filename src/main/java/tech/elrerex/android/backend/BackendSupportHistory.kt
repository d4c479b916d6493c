/*
 * Holds a conversation id, its locale, a nullable closedAt string and the ordered history items.
 */
package tech.elrerex.android.backend

data class BackendSupportHistory(
    val conversationId: String,
    val locale: String,
    val closedAt: String?,
    val items: List<BackendSupportHistoryItem>,
)
