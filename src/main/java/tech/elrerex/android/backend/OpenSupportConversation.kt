/*
 * Opens a support conversation for the given locale and returns its id, read from a "data" wrapper
 * or the top-level object; a blank id throws with code 500.
 */
package tech.elrerex.android.backend

import org.json.JSONObject

internal suspend fun BackendApiClient.openSupportConversation(locale: String): String {
    val payload = JSONObject().put("locale", locale)
    val response = requestJsonWithTransientRetry(
        path = "/support/conversations",
        method = "POST",
        body = payload,
    )
    val data = response.optJSONObject("data") ?: response
    val id = data.optString("id")
    if (id.isBlank()) {
        throw BackendApiException("openSupportConversation: empty id", 500)
    }
    return id
}
