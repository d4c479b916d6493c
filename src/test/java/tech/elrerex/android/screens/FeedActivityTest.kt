/*
 * Tests the feed screen, a WebView placed in a column with an offline message, by reaching into
 * its view tree rather than by ids. column takes the first child of the content view, and web and
 * offline pick from it the one WebView and the one TextView showing the offline text. single makes
 * a test fail if the layout holds zero or several of them. The WebViewClient is taken from the
 * Robolectric shadow and called directly with hand-built requests.
 */
package tech.elrerex.android.screens

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.elrerex.android.FeedActivity
import tech.elrerex.android.R

@RunWith(RobolectricTestRunner::class)
class FeedActivityTest {
    private fun open() = Robolectric.buildActivity(FeedActivity::class.java).setup().get()

    private val FeedActivity.column get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    private val FeedActivity.web get() = (0 until column.childCount).map(column::getChildAt).filterIsInstance<WebView>().single()
    private val FeedActivity.offline
        get() = (0 until column.childCount).map(column::getChildAt).filterIsInstance<TextView>()
            .single { it.text == getString(R.string.feed_offline_message) }

    /**
     * A main-frame GET request with a gesture and no headers. Only the URL changes between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsTheFeedUrlAndRoutesLinksByScheme() {
        val a = open()
        assertEquals(storage.getFeedSourceUrl(), shadowOf(a.web).lastLoadedUrl)
        val client = shadowOf(a.web).webViewClient
        // false means the WebView loads an https link itself. A tel link is overridden and handed
        // to the system as ACTION_VIEW. An intent link is also overridden, but nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://news.example/story")))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("tel:+100200")))
        val handedOn = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handedOn.action)
        assertEquals("tel:+100200", handedOn.dataString)
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("intent://scan#Intent;end")))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun timeoutShowsTheOfflineViewAndATapReloads() {
        val a = open()
        // Advances the main looper clock by 20 seconds so the load timeout fires without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // The stopped load still reports its finish; the offline view stays.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, storage.getFeedSourceUrl())
        assertEquals(View.VISIBLE, a.offline.visibility)
        assertEquals(View.GONE, a.web.visibility)
        a.offline.performClick()
        assertEquals(View.VISIBLE, a.web.visibility)
        // Exactly one reload, caused by the tap on the offline view.
        assertEquals(1, shadowOf(a.web).reloadInvocations)
    }

    @Test
    fun topBarBackWalksTheWebHistoryBeforeClosing() {
        val a = open()
        val back = a.findViewById<TextView>(R.id.feedTopBarBack)
        // While there is history, back calls goBack and keeps the screen. Once the history is
        // empty, the same button finishes the screen.
        shadowOf(a.web).setCanGoBack(true)
        back.performClick()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.web).setCanGoBack(false)
        back.performClick()
        assertTrue(a.isFinishing)
    }
}
