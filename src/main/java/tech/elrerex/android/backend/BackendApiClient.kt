package tech.elrerex.android.backend

import org.json.JSONObject

/**
 * A missing key, JSON null or a blank value gives null, never the text "null".
 */
fun JSONObject.optNullableString(key: String): String? {
    return if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
}
