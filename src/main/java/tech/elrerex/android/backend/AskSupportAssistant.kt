/*
 * Posts the user's trimmed message to the support assistant endpoint, attaching snapshot and app
 * info only when they are non-blank, and returns the reply as a BackendSupportAssistantReply.
 */
package tech.elrerex.android.backend

import org.json.JSONObject

internal suspend fun BackendApiClient.askSupportAssistant(
    message: String,
    snapshot: String?,
    appInfo: String?,
): BackendSupportAssistantReply {
    val body = JSONObject()
        .put("message", message.trim())
    if (!snapshot.isNullOrBlank()) {
        body.put("snapshot", snapshot)
    }
    if (!appInfo.isNullOrBlank()) {
        body.put("appInfo", appInfo)
    }

    val payload = requestJsonWithTransientRetry(
        path = "/app/support/assistant",
        method = "POST",
        body = body,
    )
    // Fields are read from a "data" wrapper when present, otherwise from the top-level object; a
    // blank reply throws with code 500, and a blank source becomes "unknown".
    val json = payload.optJSONObject("data") ?: payload
    val reply = json.optString("reply")
    if (reply.isBlank()) {
        throw BackendApiException("Support assistant reply is empty", 500)
    }
    val source = json.optString("source").ifBlank { "unknown" }
    return BackendSupportAssistantReply(message = reply, source = source)
}
