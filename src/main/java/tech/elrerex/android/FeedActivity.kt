package tech.elrerex.android

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import tech.elrerex.android.backend.BackendStorage

/**
 * Hosts the rendered feed inside a host-owned WebView.
 *
 * - JavaScript enabled: the feed page needs it.
 * - File and content access disabled.
 * - WebViewClient: http/https stay in the WebView, tel/mailto/sms/geo
 *   are handed to the system, any other scheme is blocked.
 * - A failed or timed-out main-frame load shows a tap-to-retry offline
 *   state.
 */
class FeedActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var emptyState: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var storage: BackendStorage
    // Set when the offline state is shown and cleared by the next load, so the finish that the
    // WebView still reports for a failed or stopped load does not hide the offline state.
    private var loadFailed = false

    /**
     * Main looper: the timeout runnable touches views, so it must run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs only if neither onPageFinished nor a main-frame error cancelled it within
     * LOAD_TIMEOUT_MS.
     */
    private val loadTimeoutRunnable = Runnable {
        if (::webView.isInitialized) {
            webView.stopLoading()
            showOffline()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the application object is not a
        // ElreRexAndroidApp.
        val app = application as ElreRexAndroidApp
        storage = app.backendContainer.storage

        // Build the layout programmatically.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        setContentView(container)

        // Top bar with a back button; the overflow action stays hidden.
        val topBar = layoutInflater.inflate(R.layout.layout_feed_topbar, container, false)
        container.addView(topBar)
        topBar.findViewById<TextView>(R.id.feedTopBarBack).setOnClickListener {
            // Goes through onBackPressed instead of finish() —
            // the WebView's history back-stack has priority and falls
            // back to finish() when nothing to go back to.
            @Suppress("DEPRECATION")
            onBackPressed()
        }
        topBar.findViewById<TextView>(R.id.feedTopBarOverflow).apply {
            visibility = View.GONE
        }

        // The horizontal style is what gives a determinate bar that follows the progress values.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            visibility = View.GONE
        }
        container.addView(progressBar)

        emptyState = TextView(this).apply {
            // Shares the weight-1 slot with the WebView; only one of the two is visible, so the
            // visible one fills the height below the bar.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            gravity = android.view.Gravity.CENTER
            text = getString(R.string.feed_offline_message)
            setTextColor(Color.parseColor("#526172"))
            textSize = 15f
            setPadding(dp(24), dp(24), dp(24), dp(24))
            visibility = View.GONE
            // Tap-to-retry surface: lets the user reload after a failed
            // or timed-out load.
            isClickable = true
            isFocusable = true
            setBackgroundResource(android.R.drawable.list_selector_background)
            setOnClickListener {
                // Views are swapped before reloading so the new attempt renders in the visible
                // WebView.
                visibility = View.GONE
                webView.visibility = View.VISIBLE
                reloadWithTimeout()
            }
        }
        container.addView(emptyState)

        webView = WebView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            settings.apply {
                javaScriptEnabled = true
                // Enables localStorage and sessionStorage for the feed page.
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                // Disable any path that would treat a `file://` URL as
                // a way to read local data.
                allowFileAccess = false
                allowContentAccess = false
                // No zoom controls — keep the in-app surface tight.
                builtInZoomControls = false
                // Present a mobile Chrome user agent instead of the
                // default WebView one.
                userAgentString = MOBILE_CHROME_UA
            }

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Only handle http/https in-host. tel:, mailto:,
                    // sms: and geo: get handed to the system so the
                    // user can choose the appropriate handler; any
                    // other scheme is blocked.
                    val uri = request.url
                    // Lowercased so "HTTPS" matches; a null scheme falls to else and is blocked.
                    val scheme = uri.scheme?.lowercase()
                    when (scheme) {
                        "http", "https" -> return false  // keep in WebView
                        "tel", "mailto", "sms", "geo" -> {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (_: Throwable) {
                                // No app handles this scheme — swallow.
                            }
                            // Returns true even when no app handled it, so the WebView never tries
                            // to load these schemes itself.
                            return true
                        }
                        else -> return true
                    }
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    // Only react to top-frame errors. Sub-resource
                    // errors shouldn't replace the feed.
                    if (request.isForMainFrame) {
                        // Cancel the pending timeout so it does not fire later over the offline
                        // state.
                        mainHandler.removeCallbacks(loadTimeoutRunnable)
                        showOffline()
                    }
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // Any finished load, including one after a retry, disarms the timeout.
                    mainHandler.removeCallbacks(loadTimeoutRunnable)
                    // Page came back on a fresh attempt — flip back from
                    // offline UI to the WebView so the user can read the feed.
                    if (emptyState.visibility == View.VISIBLE && !loadFailed) {
                        emptyState.visibility = View.GONE
                        webView.visibility = View.VISIBLE
                    }
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // Drive the host-side progress bar while the feed
                    // renders; visible only between 1% and 99%.
                    progressBar.progress = newProgress
                    progressBar.visibility =
                        if (newProgress in 1..99) View.VISIBLE else View.GONE
                }
            }
        }
        container.addView(webView)

        loadWithTimeout(storage.getFeedSourceUrl())
    }

    /** Push a URL into the WebView and arm a 20-second timeout. If
     *  `onPageFinished` fires before the timeout, the timeout is
     *  cancelled and we stay on the live WebView. */
    private fun loadWithTimeout(url: String) {
        // Clear first so at most one timeout is pending; a stale one would otherwise cut the new
        // load short.
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        loadFailed = false
        webView.loadUrl(url)
        // The timeout counts from when loadUrl is issued, not from the first response.
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS)
    }

    /** Reload the current page with a fresh timeout — used by the
     *  tap-to-retry affordance on the offline screen. */
    private fun reloadWithTimeout() {
        // reload() repeats whichever URL the WebView currently holds.
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        loadFailed = false
        webView.reload()
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS)
    }

    /** Honour the WebView's history back-stack so the first back tap
     *  goes back within the page history before leaving the screen. */
    @Deprecated("intentional override for WebView history back-stack drilling — chosen over OnBackPressedCallback to avoid the activity-ktx dep question")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /**
     * Swaps visibility and marks the load failed; the WebView keeps its state, so a retry can
     * reload it.
     */
    private fun showOffline() {
        loadFailed = true
        webView.visibility = View.GONE
        emptyState.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Cancelled first so the runnable cannot call stopLoading on a destroyed WebView.
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        // Clear the page, stop loading and release the WebView before
        // the activity goes away.
        webView.loadUrl("about:blank")
        webView.stopLoading()
        webView.removeAllViews()
        // destroy() goes last; the WebView must not be used after it.
        webView.destroy()
        super.onDestroy()
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    companion object {
        /** Time allowed for a page load before the offline state shows. */
        private const val LOAD_TIMEOUT_MS = 20_000L

        /** Android Chrome user agent string sent by the WebView. */
        private const val MOBILE_CHROME_UA =
            "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36"

        fun createIntent(context: Context): Intent =
            Intent(context, FeedActivity::class.java)
    }
}
