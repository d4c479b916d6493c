package tech.elrerex.android.backend

import org.json.JSONArray

const val TRANSPORT_PREFERENCE_AUTO = "auto"
const val TRANSPORT_PREFERENCE_REALITY_ONLY = "reality_only"
const val TRANSPORT_PREFERENCE_WS_ONLY = "ws_only"

/**
 * A null array yields an empty list, and blank entries are skipped.
 */
internal fun stringList(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    val out = ArrayList<String>()
    for (i in 0 until arr.length()) {
        val value = arr.optString(i)
        if (value.isNotBlank()) out += value
    }
    return out
}
