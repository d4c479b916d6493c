package tech.elrerex.android.backend

import org.json.JSONObject

/**
 * Headers map to lists because one header name may repeat.
 */
internal data class BackendJsonResponse(
    val json: JSONObject,
    val headers: Map<String, List<String>>
)
