/*
 * Tests the support chat screen against the backend. It covers sending a message and getting a
 * streamed reply, restoring a stored conversation, the fallbacks when streaming or the whole
 * backend fails, and the top-bar menu actions. open builds the screen from createIntent with fixed
 * account, site and assistant links and an app info string, which the menu test reads back.
 * bubbles lays the RecyclerView out at a large fixed size so every row is attached, then reads
 * each row's text. send types, clicks and waits until the send button is enabled again, which
 * marks the end of the reply.
 */
package tech.elrerex.android.screens

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import tech.elrerex.android.R
import tech.elrerex.android.SupportAssistantActivity
import tech.elrerex.android.backend.openSupportConversation
import tech.elrerex.android.backend.streamSupportMessage
import tech.elrerex.android.testing.StandIn

@RunWith(RobolectricTestRunner::class)
class SupportAssistantActivityTest {
    private fun open(): SupportAssistantActivity {
        val intent = SupportAssistantActivity.createIntent(
            app, "snap", "https://account.example/me", "https://site.example", "https://ai.example", "app info 1",
        )
        return Robolectric.buildActivity(SupportAssistantActivity::class.java, intent).setup().get()
    }

    /** The texts of the chat rows (user, assistant and error bubbles), top to bottom. */
    private fun SupportAssistantActivity.bubbles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.supportChatList)
        // The RecyclerView creates no child rows until it is measured and laid out. A height of
        // 20000 pixels keeps every row of these short chats within bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Rows holding none of the three text ids are dropped by mapNotNull.
        return (0 until list.childCount).map(list::getChildAt).mapNotNull { row ->
            listOf(R.id.chatUserText, R.id.chatAssistantText, R.id.chatErrorText)
                .firstNotNullOfOrNull { row.findViewById<TextView>(it) }?.text?.toString()
        }
    }

    private fun SupportAssistantActivity.send(text: String) {
        findViewById<EditText>(R.id.supportInputView).setText(text)
        findViewById<TextView>(R.id.supportSendButton).performClick()
        waitFor { findViewById<TextView>(R.id.supportSendButton).isEnabled }
    }

    /**
     * Opens a conversation through the API and streams one message into it. Collecting the flow
     * with toList makes the exchange complete before the conversation id is returned.
     */
    private fun conversationWith(message: String): String = runBlocking {
        val api = app.backendContainer.apiClient
        api.openSupportConversation("en").also { api.streamSupportMessage(it, message).toList() }
    }

    @Test
    fun sentMessageGetsTheStreamedReplyInANewStoredConversation() {
        val a = open()
        assertEquals(listOf(a.getString(R.string.support_chat_welcome)), a.bubbles())
        a.send("my vpn does not connect")
        // The first bubble is the welcome text, so dropping it leaves exactly the user message and
        // the reply.
        val (user, reply) = a.bubbles().drop(1)
        assertEquals("my vpn does not connect", user)
        assertTrue(reply, reply.startsWith("You wrote: \"my vpn does not connect\". Switch the protocol"))
        // The streamed reply must not carry the diagnostics line, which only the one-shot answer
        // appends.
        assertFalse("the one-shot answer names the snapshot", reply.contains("Diagnostics received"))
        assertNotNull(storage.getSupportConversationId())
    }

    @Test
    fun storedConversationShowsItsHistoryAndAClosedOneIsDropped() {
        val id = conversationWith("hello there")
        storage.saveSupportConversationId(id)
        val a = open()
        // The restored history has two rows: the earlier message and its reply.
        waitFor { a.bubbles().size == 2 }
        assertEquals("hello there", a.bubbles()[0])

        // Once the conversation is closed on the backend, opening the screen again clears the
        // stored id and shows only the welcome text.
        StandIn.backend.closeConversation(id)
        val b = open()
        waitFor { storage.getSupportConversationId() == null }
        assertEquals(listOf(b.getString(R.string.support_chat_welcome)), b.bubbles())
    }

    @Test
    fun failedStreamFallsBackToTheOneShotAssistantThenToTheLocalReply() {
        val id = conversationWith("first")
        storage.saveSupportConversationId(id)
        val a = open()
        waitFor { a.bubbles().size == 2 }
        StandIn.backend.closeConversation(id)
        a.send("what plans are there")
        // With the conversation closed, the stream fails and the reply comes from the one-shot
        // assistant, which ends by reporting the diagnostics length. Four is the length of the
        // snapshot string passed by open.
        assertTrue(a.bubbles().last(), a.bubbles().last().endsWith("Diagnostics received: 4 characters."))

        storage.clearSupportConversationId()
        val b = open()
        // With no backend reachable both remote paths fail, so the reply is the local one,
        // asserted by its Russian opening words.
        withBackendDown { b.send("connect is slow") }
        assertTrue(b.bubbles().last(), b.bubbles().last().startsWith("Похоже, проблема связана с подключением"))
    }

    @Test
    fun startersFillTheInputAndTheMenuOffersNewThreadMailCopyAndLinks() {
        val a = open()
        a.findViewById<TextView>(R.id.supportStarterBilling).performClick()
        assertEquals(a.getString(R.string.support_chat_starter_billing), a.findViewById<EditText>(R.id.supportInputView).text.toString())

        // Opens the overflow menu and calls the popup's click listener directly with the item
        // whose title matches. single fails if no item, or more than one, has that title.
        fun pick(title: Int) {
            a.findViewById<TextView>(R.id.supportTopBarOverflow).performClick()
            val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            val item = (0 until popup.menu.size()).map(popup.menu::getItem).single { it.title == a.getString(title) }
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        }
        // Sending first creates a stored conversation, so the new-thread item has an id to clear.
        a.send("hello")
        pick(R.string.support_chat_menu_new_thread)
        assertNull(storage.getSupportConversationId())
        assertEquals(listOf(a.getString(R.string.support_chat_welcome)), a.bubbles())

        pick(R.string.support_chat_menu_email)
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:support@mail.example?subject="))
        // The copied text must be the app info string given to createIntent in open.
        pick(R.string.support_chat_menu_copy_info)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("app info 1", clip.getItemAt(0).text)
        pick(R.string.support_chat_menu_account)
        assertEquals("https://account.example/me", shadowOf(a).nextStartedActivity.dataString)
        pick(R.string.support_chat_menu_full_ai)
        assertEquals("https://ai.example", shadowOf(a).nextStartedActivity.dataString)
    }
}
