package tech.elrerex.android.support

import org.json.JSONObject

/**
 * Support chat stream events.
 *
 *   event: delta   data: {"text":"..."}
 *   event: done    data: {"toolCallCount":N}
 *   event: error   data: {"message":"..."}
 */
sealed class SupportSseEvent {
    data class Delta(val text: String) : SupportSseEvent()
    data class Done(val toolCallCount: Int) : SupportSseEvent()
    data class Error(val message: String) : SupportSseEvent()

    companion object {
        /**
         * Parse a single SSE event from `(eventName, dataJson)`.
         *
         * Returns null for unknown event names or malformed payloads.
         */
        fun parse(eventName: String, dataJson: String): SupportSseEvent? = try {
            // Data must be a JSON object for every event name; anything else throws here and
            // yields null.
            val json = JSONObject(dataJson)
            when (eventName) {
                "delta" -> Delta(json.optString("text") ?: "")
                "done" -> Done(json.optInt("toolCallCount", 0))
                "error" -> Error(json.optString("message").ifBlank { "stream_error" })
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }
}
