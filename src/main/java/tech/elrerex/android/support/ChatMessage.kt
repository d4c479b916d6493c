package tech.elrerex.android.support

/**
 * One row in the support chat. [id] identifies the row.
 */
sealed class ChatMessage(open val id: String) {
    data class User(override val id: String, val text: String) : ChatMessage(id)
    data class Assistant(override val id: String, val text: String) : ChatMessage(id)

    /** Typing indicator row. */
    data class Typing(override val id: String = TYPING_ROW_ID) : ChatMessage(id)

    /** Error row; retrying re-sends [originalUserText]. */
    data class Error(
        override val id: String,
        val message: String,
        val originalUserText: String
    ) : ChatMessage(id)

    companion object {
        const val TYPING_ROW_ID: String = "__typing__"
    }
}
