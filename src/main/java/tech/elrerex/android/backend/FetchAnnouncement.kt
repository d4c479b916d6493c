/*
 * Fetches the marketing announcement for a locale, using "en" when the locale is blank, and
 * returns null instead of throwing when the request fails.
 */
package tech.elrerex.android.backend

internal suspend fun BackendApiClient.fetchAnnouncement(locale: String): BackendAnnouncement? {
    val normalizedLocale = locale.takeIf { it.isNotBlank() } ?: "en"
    val payload = runCatching {
        requestJson(
            path = "/marketing/announcement?locale=$normalizedLocale",
            method = "GET",
            body = null,
        )
    }.getOrElse {
        return null
    }
    val data = payload.optJSONObject("data") ?: payload
    val text = data.optString("text").trim()
    // An announcement is returned only when its trimmed text is non-empty and "enabled" is true; a
    // missing flag counts as false.
    if (text.isEmpty()) return null
    if (!data.optBoolean("enabled", false)) return null
    return BackendAnnouncement(
        enabled = true,
        text = text,
        linkText = data.optString("linkText").takeIf { it.isNotBlank() },
        linkUrl = data.optString("linkUrl").takeIf { it.isNotBlank() },
    )
}
