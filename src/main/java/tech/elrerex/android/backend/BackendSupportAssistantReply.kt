/*
 * Pairs a reply message with a source string; neither may be null.
 */
package tech.elrerex.android.backend

data class BackendSupportAssistantReply(
    val message: String,
    val source: String,
)
