/*
 * Shows support chat rows in a RecyclerView, with one layout per ChatMessage subtype. submit
 * replaces the held list and redraws it. getItemViewType maps each row's subtype to a private type
 * code, and onCreateViewHolder inflates the matching layout and holder. onBindViewHolder then
 * casts the holder back by the item's subtype and fills it. Retry taps on error rows pass that
 * row's originalUserText to the onRetry callback given at construction.
 */
package tech.elrerex.android.support

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tech.elrerex.android.R

class ChatAdapter(
    /** Called when the user taps retry on an error row. */
    private val onRetry: (failedUserText: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Held only by this adapter and changed only through submit, so the list and the notified data
     * stay in step.
     */
    private val items: MutableList<ChatMessage> = mutableListOf()

    /** Replaces the whole list and redraws it. */
    fun submit(next: List<ChatMessage>) {
        items.clear()
        items.addAll(next)
        // The whole list is swapped with no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Each subtype's code must match a branch in onCreateViewHolder, or that method throws.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is ChatMessage.User -> TYPE_USER
        is ChatMessage.Assistant -> TYPE_ASSISTANT
        is ChatMessage.Typing -> TYPE_TYPING
        is ChatMessage.Error -> TYPE_ERROR
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_USER -> UserVH(inflater.inflate(R.layout.item_chat_user, parent, false))
            TYPE_ASSISTANT -> AssistantVH(inflater.inflate(R.layout.item_chat_assistant, parent, false))
            TYPE_TYPING -> TypingVH(inflater.inflate(R.layout.item_chat_typing, parent, false))
            TYPE_ERROR -> ErrorVH(inflater.inflate(R.layout.item_chat_error, parent, false))
            else -> throw IllegalStateException("Unknown chat view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because the holder was created for the view type that getItemViewType
        // gave this same position.
        when (val item = items[position]) {
            is ChatMessage.User -> (holder as UserVH).bind(item)
            is ChatMessage.Assistant -> (holder as AssistantVH).bind(item)
            is ChatMessage.Typing -> { /* nothing to set */ }
            is ChatMessage.Error -> (holder as ErrorVH).bind(item, onRetry)
        }
    }

    private class UserVH(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.chatUserText)
        fun bind(item: ChatMessage.User) { text.text = item.text }
    }

    private class AssistantVH(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.chatAssistantText)
        fun bind(item: ChatMessage.Assistant) { text.text = item.text }
    }

    private class TypingVH(view: View) : RecyclerView.ViewHolder(view)

    private class ErrorVH(view: View) : RecyclerView.ViewHolder(view) {
        private val text: TextView = view.findViewById(R.id.chatErrorText)
        private val retry: TextView = view.findViewById(R.id.chatErrorRetry)
        fun bind(item: ChatMessage.Error, onRetry: (String) -> Unit) {
            text.text = item.message
            // Setting the listener on each bind makes a recycled holder retry its current item's
            // text, not an earlier one.
            retry.setOnClickListener { onRetry(item.originalUserText) }
        }
    }

    companion object {
        /**
         * The values only need to be distinct from one another.
         */
        private const val TYPE_USER = 1
        private const val TYPE_ASSISTANT = 2
        private const val TYPE_TYPING = 3
        private const val TYPE_ERROR = 4
    }
}
