/*
 * Hosts a support chat screen. A prompt typed or picked from a starter is appended to an in-memory
 * message list along with a typing placeholder, and a coroutine streams the assistant's reply into
 * a single bubble. The messages list is the only state the screen renders, and each change is
 * followed by submitting a copy to ChatAdapter and scrolling to the end. A conversation id is kept
 * both in memory and in BackendStorage; it is restored from history at startup, reused, or opened
 * on first send. When no conversation opens or the stream yields no usable text, the screen asks a
 * one-shot endpoint and, failing that, builds a keyword-matched local reply, while the send
 * button's enabled state acts as the busy flag for one reply at a time.
 */
package tech.elrerex.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

import tech.elrerex.android.backend.BackendApiClient
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.backend.askSupportAssistant
import tech.elrerex.android.backend.openSupportConversation
import tech.elrerex.android.backend.streamSupportMessage
import tech.elrerex.android.support.ChatAdapter
import tech.elrerex.android.support.ChatMessage
import tech.elrerex.android.support.SupportSseEvent

class SupportAssistantActivity : AppCompatActivity() {
    /**
     * Both come from the application's backend container in onCreate; the client makes the network
     * calls and the storage keeps the conversation id across launches.
     */
    private lateinit var backendApiClient: BackendApiClient
    private lateinit var backendStorage: BackendStorage

    /**
     * Filled from the launching intent's extras, where a missing extra becomes an empty string;
     * snapshot and appInfo go with fallback requests, and the URLs back the overflow menu.
     */
    private lateinit var snapshot: String
    private lateinit var accountUrl: String
    private lateinit var websiteUrl: String
    private lateinit var aiUrl: String
    private lateinit var appInfo: String

    private lateinit var chatList: RecyclerView
    private lateinit var startersRow: HorizontalScrollView
    private lateinit var inputView: EditText
    private lateinit var sendButton: TextView
    private lateinit var backButton: TextView
    private lateinit var overflowButton: TextView

    /**
     * The screen's single source of truth for the chat; it is changed only from listeners and
     * lifecycleScope coroutines on the main thread, and handed to the adapter as a copy each time.
     */
    private val messages = mutableListOf<ChatMessage>()
    private lateinit var adapter: ChatAdapter
    /**
     * Null until a conversation is restored, read from storage or opened; reset to null by the
     * new-thread menu item.
     */
    private var conversationId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_assistant)

        // Pad the root by the system bars and the keyboard so the
        // composer stays visible.
        val root = findViewById<View>(R.id.supportRoot)
        // Example: with a 48 px navigation bar and an 800 px keyboard the bottom padding is 800,
        // not 848, so the composer sits just above the keyboard. Returning CONSUMED keeps child
        // views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottomPadding = maxOf(ime.bottom, bars.bottom)
            v.setPadding(bars.left, bars.top, bars.right, bottomPadding)
            WindowInsetsCompat.CONSUMED
        }

        val app = application as ElreRexAndroidApp
        backendApiClient = app.backendContainer.apiClient
        backendStorage = app.backendContainer.storage

        snapshot = intent.getStringExtra(EXTRA_SNAPSHOT).orEmpty()
        accountUrl = intent.getStringExtra(EXTRA_ACCOUNT_URL).orEmpty()
        websiteUrl = intent.getStringExtra(EXTRA_WEBSITE_URL).orEmpty()
        aiUrl = intent.getStringExtra(EXTRA_AI_URL).orEmpty()
        appInfo = intent.getStringExtra(EXTRA_APP_INFO).orEmpty()

        chatList = findViewById(R.id.supportChatList)
        startersRow = findViewById(R.id.supportStartersRow)
        inputView = findViewById(R.id.supportInputView)
        sendButton = findViewById(R.id.supportSendButton)
        backButton = findViewById(R.id.supportTopBarBack)
        overflowButton = findViewById(R.id.supportTopBarOverflow)

        // The adapter must exist before seedWelcome, which submits to it; reading the lateinit
        // earlier would throw.
        adapter = ChatAdapter { text ->
            // Retry: refill the composer with the original prompt and
            // send it again.
            inputView.setText(text)
            // If a reply is still pending, sendMessage returns early and the prompt stays in the
            // composer.
            sendMessage()
        }
        chatList.adapter = adapter
        chatList.layoutManager = LinearLayoutManager(this)

        // Order matters: the welcome bubble must sit at index 0 before the history loader runs,
        // since the merge drops exactly the first message.
        seedWelcome()
        loadCachedConversation()

        backButton.setOnClickListener { finish() }

        overflowButton.setOnClickListener { showOverflowMenu() }

        sendButton.setOnClickListener { sendMessage() }

        findViewById<TextView>(R.id.supportStarterConnection).setOnClickListener {
            applyStarter(getString(R.string.support_chat_starter_connection))
        }
        findViewById<TextView>(R.id.supportStarterBilling).setOnClickListener {
            applyStarter(getString(R.string.support_chat_starter_billing))
        }
        findViewById<TextView>(R.id.supportStarterDevice).setOnClickListener {
            applyStarter(getString(R.string.support_chat_starter_device))
        }

        // Only the keyboard's send action is consumed; other actions return false and keep their
        // default handling.
        inputView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else false
        }
    }

    /**
     * Resets the chat to a single welcome bubble and shows the starter chips, both at startup and
     * when a new thread starts; the random suffix gives each seeding a distinct id.
     */
    private fun seedWelcome() {
        messages.clear()
        val welcomeId = "welcome-" + UUID.randomUUID().toString()
        messages += ChatMessage.Assistant(
            id = welcomeId,
            text = getString(R.string.support_chat_welcome),
        )
        adapter.submit(messages.toList())
        startersRow.visibility = View.VISIBLE
    }

    /**
     * Restores a stored conversation in the background. A failed load or a closed conversation
     * clears the stored id so the next send opens a fresh one; an open conversation becomes
     * current even with no items, and then the welcome stays on screen.
     */
    private fun loadCachedConversation() {
        val cached = backendStorage.getSupportConversationId() ?: return
        lifecycleScope.launch {
            val history = runCatching { backendApiClient.loadSupportHistory(cached) }.getOrNull()
            if (history == null) {
                // Loading failed; forget the cached id.
                backendStorage.clearSupportConversationId()
                return@launch
            }
            if (history.closedAt != null) {
                backendStorage.clearSupportConversationId()
                return@launch
            }
            conversationId = history.conversationId
            if (history.items.isNotEmpty()) {
                // Bubbles sent while the history loaded stay below it; only the welcome, always
                // first, is replaced.
                val sentMeanwhile = messages.drop(1)
                messages.clear()
                // Items whose role is neither USER nor ASSISTANT are skipped, and each kept item
                // gets a freshly generated id.
                history.items.forEach { item ->
                    when (item.role) {
                        "USER" -> messages += ChatMessage.User(
                            id = "u-" + UUID.randomUUID().toString(),
                            text = item.text,
                        )
                        "ASSISTANT" -> messages += ChatMessage.Assistant(
                            id = "a-" + UUID.randomUUID().toString(),
                            text = item.text,
                        )
                    }
                }
                // Example: welcome, user prompt and typing placeholder before the load become the
                // history items followed by that prompt and placeholder.
                messages += sentMeanwhile
                if (messages.isNotEmpty()) {
                    startersRow.visibility = View.GONE
                }
                adapter.submit(messages.toList())
                scrollToBottom()
            }
        }
    }

    /**
     * Fills the composer without sending and puts the cursor at the end, so the starter can be
     * edited first.
     */
    private fun applyStarter(text: String) {
        inputView.setText(text)
        inputView.setSelection(text.length)
        inputView.requestFocus()
    }

    private fun showOverflowMenu() {
        val popup = PopupMenu(this, overflowButton)
        // The third argument sets display order, so email is listed first although its id is 6;
        // clicks are matched by id in onOverflowItemSelected.
        popup.menu.add(0, MENU_EMAIL, 1, R.string.support_chat_menu_email)
        popup.menu.add(0, MENU_NEW_THREAD, 2, R.string.support_chat_menu_new_thread)
        popup.menu.add(0, MENU_COPY_INFO, 3, R.string.support_chat_menu_copy_info)
        popup.menu.add(0, MENU_ACCOUNT, 4, R.string.support_chat_menu_account)
        popup.menu.add(0, MENU_WEBSITE, 5, R.string.support_chat_menu_website)
        popup.menu.add(0, MENU_FULL_AI, 6, R.string.support_chat_menu_full_ai)
        popup.setOnMenuItemClickListener { item -> onOverflowItemSelected(item) }
        popup.show()
    }

    private fun onOverflowItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_EMAIL -> {
            openEmailSupport()
            true
        }
        // Clearing both the field and storage makes ensureConversationId open a new conversation
        // on the next send.
        MENU_NEW_THREAD -> {
            conversationId = null
            backendStorage.clearSupportConversationId()
            seedWelcome()
            Toast.makeText(
                this,
                R.string.support_chat_new_thread_started,
                Toast.LENGTH_SHORT,
            ).show()
            true
        }
        // appInfo may be empty when its extra was missing; it is still copied.
        MENU_COPY_INFO -> {
            copyPlainText(
                label = getString(R.string.support_summary_clip_label),
                value = appInfo,
                successMessage = getString(R.string.support_summary_copied),
            )
            true
        }
        MENU_ACCOUNT -> {
            openExternalUrl(accountUrl)
            true
        }
        MENU_WEBSITE -> {
            openExternalUrl(websiteUrl)
            true
        }
        MENU_FULL_AI -> {
            openExternalUrl(aiUrl)
            true
        }
        else -> false
    }

    private fun openEmailSupport() {
        // Falls back to "0.0.0" when the package lookup throws or versionName is null, so the
        // subject format always gets a value.
        val version = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: "0.0.0"
        val subject = getString(R.string.support_chat_email_subject, version)
        // Uri.encode escapes spaces and punctuation in the subject so it stays a single query
        // parameter.
        val mailtoUri = Uri.parse("mailto:$SUPPORT_EMAIL?subject=" + Uri.encode(subject))
        val intent = Intent(Intent.ACTION_SENDTO, mailtoUri)
        // With no app able to handle the mailto intent, startActivity throws and a long toast is
        // shown instead.
        try {
            startActivity(intent)
        } catch (_: Throwable) {
            Toast.makeText(
                this,
                R.string.support_chat_email_no_client,
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Appends the prompt and a typing placeholder, disables sending, then streams the reply in a
     * coroutine; every path ends by re-enabling the button, either after a good stream or at the
     * end of replyThroughFallback.
     */
    private fun sendMessage() {
        // The keyboard's send action and a retry tap do not pass the disabled button, so a reply
        // still on its way holds them back too.
        if (!sendButton.isEnabled) return
        // Whitespace-only input is rejected with a toast and the composer is left as it was.
        val prompt = inputView.text?.toString().orEmpty().trim()
        if (prompt.isBlank()) {
            Toast.makeText(this, R.string.support_assistant_empty_prompt, Toast.LENGTH_SHORT).show()
            return
        }
        messages += ChatMessage.User(
            id = "u-" + UUID.randomUUID().toString(),
            text = prompt,
        )
        messages += ChatMessage.Typing()
        adapter.submit(messages.toList())
        scrollToBottom()
        inputView.setText("")
        startersRow.visibility = View.GONE
        // Set before the coroutine starts, so a second tap handled right after this one already
        // sees the button disabled.
        sendButton.isEnabled = false

        lifecycleScope.launch {
            val convId = ensureConversationId() ?: run {
                // No conversation could be opened: answer through the
                // one-shot fallback instead.
                replyThroughFallback(prompt)
                return@launch
            }

            // Stream the new endpoint; capture the assistant message id
            // so we can update a single bubble as deltas arrive.
            val assistantMsgId: String = "a-" + UUID.randomUUID()
            var accumulated = StringBuilder()
            var streamError: String? = null
            var sawDelta = false

            try {
                // The catch operator records errors thrown upstream by the flow, while the
                // surrounding try catches those from starting the call or from the collect body;
                // either way streamError is set.
                backendApiClient.streamSupportMessage(convId, prompt)
                    .catch { err -> streamError = err.message ?: "stream_error" }
                    .collect { ev ->
                        when (ev) {
                            is SupportSseEvent.Delta -> {
                                // Blank deltas are neither appended nor counted, so a stream that
                                // sends only blank text ends in the fallback path.
                                if (ev.text.isNotBlank()) {
                                    accumulated.append(ev.text)
                                    sawDelta = true
                                    renderStreamingAssistant(assistantMsgId, accumulated.toString())
                                }
                            }
                            is SupportSseEvent.Done -> {
                                // Stream complete; nothing else to render.
                            }
                            is SupportSseEvent.Error -> {
                                streamError = ev.message
                            }
                        }
                    }
            } catch (err: Throwable) {
                streamError = err.message ?: "send_failed"
            }

            // Both conditions are needed: a stream that ended cleanly with no text, or sent text
            // and then reported an error, goes to the fallback.
            if (sawDelta && streamError == null) {
                // Success — leave the streamed text in place and clear the
                // typing bubble.
                cleanupTyping()
                sendButton.isEnabled = true
                return@launch
            }

            // Streaming failed or produced nothing: use the one-shot
            // fallback.
            replyThroughFallback(prompt)
        }
    }

    /**
     * Returns the current conversation id, the cached one, or a freshly
     * opened one. Returns null when opening a conversation fails.
     */
    private suspend fun ensureConversationId(): String? {
        // Lookup order is the in-memory id, then the stored id, then a newly opened conversation,
        // which is saved so later sends and launches reuse it.
        conversationId?.let { return it }
        val cached = backendStorage.getSupportConversationId()
        if (cached != null) {
            conversationId = cached
            return cached
        }
        // Example: a default locale of ru-RU gives "ru"; the value is capped at eight characters,
        // and a blank language becomes "en".
        val locale = Locale.getDefault().language.lowercase(Locale.ROOT).take(8).ifBlank { "en" }
        // Any failure while opening turns into null, which sendMessage treats as the cue to use
        // the fallback.
        val opened = runCatching { backendApiClient.openSupportConversation(locale) }.getOrNull()
            ?: return null
        backendStorage.saveSupportConversationId(opened)
        conversationId = opened
        return opened
    }

    private fun renderStreamingAssistant(messageId: String, text: String) {
        // Replace the typing bubble (if any) with a concrete assistant
        // bubble carrying partial text. Subsequent deltas update the
        // same bubble in place.
        val typingIdx = messages.indexOfFirst { it is ChatMessage.Typing }
        if (typingIdx >= 0) {
            messages.removeAt(typingIdx)
        }
        // Found by id, so the first delta appends the bubble at the end and each later delta swaps
        // in an Assistant with the longer text at the same index.
        val existing = messages.indexOfFirst { it is ChatMessage.Assistant && it.id == messageId }
        if (existing >= 0) {
            messages[existing] = ChatMessage.Assistant(messageId, text)
        } else {
            messages += ChatMessage.Assistant(messageId, text)
        }
        // A copy is submitted so later edits to messages do not change the list the adapter
        // already holds.
        adapter.submit(messages.toList())
        scrollToBottom()
    }

    private fun cleanupTyping() {
        // Submits and scrolls only when a placeholder was actually removed, which is not the case
        // once a streamed bubble has replaced it.
        val removed = messages.removeAll { it is ChatMessage.Typing }
        if (removed) {
            adapter.submit(messages.toList())
            scrollToBottom()
        }
    }

    /**
     * Tries three sources in turn: the one-shot backend answer built from the prompt, snapshot and
     * appInfo, then a local keyword reply, then an Error bubble that keeps the original prompt if
     * the local reply is blank.
     */
    private suspend fun replyThroughFallback(originalPrompt: String) {
        // Removed first so the placeholder does not stay among the bubbles while the one-shot call
        // runs.
        cleanupTyping()
        val legacy = runCatching {
            backendApiClient.askSupportAssistant(originalPrompt, snapshot, appInfo)
        }.getOrNull()
        if (legacy != null && legacy.message.isNotBlank()) {
            messages += ChatMessage.Assistant(
                id = "a-" + UUID.randomUUID().toString(),
                text = legacy.message,
            )
        } else {
            // Last resort: a deterministic local reply keeps the user
            // moving even when the backend fails.
            val local = generateLocalSupportAssistantReply(originalPrompt)
            if (local.isNotBlank()) {
                messages += ChatMessage.Assistant(
                    id = "a-" + UUID.randomUUID().toString(),
                    text = local,
                )
            } else {
                messages += ChatMessage.Error(
                    id = "e-" + UUID.randomUUID().toString(),
                    message = getString(R.string.support_chat_error_network),
                    originalUserText = originalPrompt,
                )
            }
        }
        adapter.submit(messages.toList())
        scrollToBottom()
        // Re-enables sending for every fallback outcome, ending the busy state begun in
        // sendMessage.
        sendButton.isEnabled = true
    }

    /**
     * Deferred with post so the scroll runs after the current pass, when the list holds the new
     * last item at index messages.size - 1.
     */
    private fun scrollToBottom() {
        if (messages.isEmpty()) return
        chatList.post {
            chatList.smoothScrollToPosition(messages.size - 1)
        }
    }

    /**
     * Matching is done on trimmed lowercase text by substring, except the short greeting "hi",
     * which must stand as a word, and the first matching branch wins, so branch order decides
     * overlaps. Stems such as "подпис" cover every word form.
     */
    private fun generateLocalSupportAssistantReply(query: String): String {
        // Example: "Hi, my wifi is slow" gets the greeting because that branch comes first, while
        // "this" does not count as "hi"; "device is slow" gets the account reply because that
        // branch precedes the performance one. Locale.ROOT lowercasing also lowers Cyrillic
        // letters.
        val normalized = query.trim().lowercase(Locale.ROOT)
        return when {
            normalized.containsAny("добрый", "привет", "здравствуйте", "hello") ||
                Regex("\\bhi\\b").containsMatchIn(normalized) ->
                "Здравствуйте. Опишите проблему одной фразой, и я подскажу следующий шаг. " +
                    "Например: долгий connect, нет интернета после connect, проблема с аккаунтом, " +
                    "лишние устройства или телефон греется."
            // Entries are plain substrings, so short ones such as "моб" or "cell" also match
            // inside longer words, for instance "cellular".
            normalized.containsAny(
                "connect",
                "connection",
                "internet",
                "dns",
                "timeout",
                "wifi",
                "wi-fi",
                "mobile",
                "cell",
                "инет",
                "интернет",
                "вайф",
                "вай фай",
                "моб",
                "долго",
                "не груз",
                "сайт",
            ) ->
                "Похоже, проблема связана с подключением или интернетом после connect. " +
                    "Если статус уже CONNECTED, а сайты не открываются сразу, причина часто в первых DNS " +
                    "или HTTPS запросах после старта. Подождите 3-5 секунд после connect и проверьте ещё раз. " +
                    "Если на Wi-Fi и mobile поведение разное, это уже важный диагностический признак."
            normalized.containsAny("аккаунт", "вход", "логин", "подпис", "план", "device", "devices", "session", "account", "login", "subscription") ->
                "Похоже, вопрос про аккаунт или подписку. Откройте Account и проверьте email, план и срок действия подписки. " +
                    "Если нужно передать в поддержку технический контекст, нажмите Copy app info и отправьте эти данные вместе с описанием проблемы."
            normalized.containsAny("гре", "тормоз", "лаг", "battery", "heat", "hot", "slow", "freeze") ->
                "Похоже, вопрос про производительность. Нагрев и лаги часто связаны с повторными сетевыми таймаутами или reconnect-циклами. " +
                    "Если это происходит только на одном типе сети, укажите сразу: Wi-Fi или mobile."
            normalized.containsAny("исключ", "вне vpn", "прилож", "exclude", "outside vpn", "apps") ->
                "Для приложений, которые должны идти напрямую, используйте Exclusions. Туда обычно добавляют банки, " +
                    "локальные сервисы и приложения, которые не должны идти через VPN."
            else ->
                "Я понял запрос, но нужен один конкретный симптом. Напишите, что именно происходит: " +
                    "connect долгий, интернет не появляется, connect падает, не удаётся войти, " +
                    "растёт число устройств или телефон греется."
        }
    }

    /**
     * A case-sensitive substring test with String.contains, so callers pass text that is already
     * lowercased.
     */
    private fun String.containsAny(vararg parts: String): Boolean = parts.any(this::contains)

    private fun openExternalUrl(url: String) {
        // A blank URL, as left by a missing intent extra, does nothing and shows no message.
        if (url.isBlank()) return
        try {
            // If no app can open the URI, startActivity throws and a short toast is shown instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            Toast.makeText(this, getString(R.string.external_link_open_error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyPlainText(label: String, value: String, successMessage: String) {
        // Replaces the current clipboard content with a plain-text clip, then confirms with a
        // toast.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Extra keys shared by createIntent and onCreate; a value arrives only when both sides use
         * the same key.
         */
        private const val EXTRA_SNAPSHOT = "support_snapshot"
        private const val EXTRA_ACCOUNT_URL = "support_account_url"
        private const val EXTRA_WEBSITE_URL = "support_website_url"
        private const val EXTRA_AI_URL = "support_ai_url"
        private const val EXTRA_APP_INFO = "support_app_info"
        private const val SUPPORT_EMAIL = "support@mail.example"

        /**
         * These only identify overflow items; their numeric order differs from the display order
         * set in showOverflowMenu.
         */
        private const val MENU_NEW_THREAD = 1
        private const val MENU_COPY_INFO = 2
        private const val MENU_ACCOUNT = 3
        private const val MENU_WEBSITE = 4
        private const val MENU_FULL_AI = 5
        private const val MENU_EMAIL = 6

        /**
         * Stores all five strings as extras on an explicit intent for this screen, which onCreate
         * reads back by the same keys.
         */
        fun createIntent(
            context: Context,
            snapshot: String,
            accountUrl: String,
            websiteUrl: String,
            aiUrl: String,
            appInfo: String,
        ): Intent = Intent(context, SupportAssistantActivity::class.java).apply {
            putExtra(EXTRA_SNAPSHOT, snapshot)
            putExtra(EXTRA_ACCOUNT_URL, accountUrl)
            putExtra(EXTRA_WEBSITE_URL, websiteUrl)
            putExtra(EXTRA_AI_URL, aiUrl)
            putExtra(EXTRA_APP_INFO, appInfo)
        }
    }
}
