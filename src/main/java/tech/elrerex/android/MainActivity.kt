/*
 * Runs the main screen of a VPN client. It takes the transport controller view model and the
 * backend client from the application's containers, then draws status, region and account from
 * storage and the controller's presentation state. Coroutines started in onCreate watch the
 * transport state, the captive-portal state and the backend. A connect goes through the disclosure
 * screen, the system VPN consent, an optional anonymous profile issue and then controller.connect.
 * Each completed operation id is claimed once through handledOperationId, so session expiry,
 * region refusal, repeated failures and a waiting favorite shortcut are each handled a single
 * time. The top-level rebuildExclusionsList redraws the split-tunnel list each time the search
 * query changes.
 */
package tech.elrerex.android

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tech.elrerex.android.backend.AccountBadge
import tech.elrerex.android.backend.AccountIdentityPolicy
import tech.elrerex.android.backend.AccountTierBadgePolicy
import tech.elrerex.android.backend.BackendApiClient
import tech.elrerex.android.backend.BackendBootstrap
import tech.elrerex.android.backend.BackendConfig
import tech.elrerex.android.backend.BackendProfileExportFormatter
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.backend.fetchAnnouncement
import tech.elrerex.android.connect.ConnectFailureStreak
import tech.elrerex.android.connect.RegionAccess
import tech.elrerex.android.connect.RegionRefusal
import tech.elrerex.android.diagnostics.AndroidCrashLog
import tech.elrerex.android.diagnostics.AndroidProcessExitLog
import tech.elrerex.android.transport.controller.AndroidTransportController
import tech.elrerex.android.transport.runtime.health.InternetHealthProbe
import tech.elrerex.android.update.InAppUpdateManager

/**
 * The launcher and hub: connection status and control, region, account, devices, export,
 * split-tunnel exclusions, feed and menu. A guest sees it too; the anonymous trial starts on the
 * first connect.
 */
class MainActivity : AppCompatActivity() {
    /**
     * One row of the exclusions sheet. packageName is what goes into the excluded set, label is
     * used for both search and sort order, and icon may be null.
     */
    data class InstalledAppEntry(val packageName: String, val label: String, val icon: Drawable?)

    /**
     * Assigned only in onCreate, through ViewModelProvider, so a recreated activity gets back the
     * same controller instance. It can be read from outside the class but not replaced.
     */
    lateinit var controller: AndroidTransportController
        private set
    /**
     * Taken from the application's backend container rather than built per screen, so every screen
     * shares one client.
     */
    lateinit var backendApiClient: BackendApiClient
        private set
    /**
     * Last known bootstrap. It starts from the storage cache and is replaced by
     * refreshFromBackend, showDevicesSheet and connectSelectedRegion. While it is null, region
     * locking gets null allowed codes and the account badge stays hidden.
     */
    var backendBootstrap: BackendBootstrap? = null
    /**
     * Both banners are created in onCreate and start GONE. They are public fields so that state
     * observers can show or hide them.
     */
    var captivePortalBanner: View? = null
    var healthCheckBanner: View? = null

    private lateinit var storage: BackendStorage
    private lateinit var inAppUpdateManager: InAppUpdateManager
    private lateinit var feedGestures: GestureDetector
    /**
     * Failure history that belongs to this activity instance. It resets on every CONNECTED outcome
     * and decides when the retry-hint dialog appears.
     */
    private val failureStreak = ConnectFailureStreak()
    /**
     * At most one probe runs at a time: maybeRunHealthCheck cancels this job before it starts
     * another one.
     */
    private var healthCheckJob: Job? = null

    /**
     * The transport state is app-wide and replays its last value, so only an operation that
     * completes after this screen opened is acted on.
     */
    private var handledOperationId: String? = null

    /** The shortcut tapped while not connected; it opens once the state reaches CONNECTED. */
    private var pendingFavorite: FavoriteAppShortcut? = null
    /**
     * Pairs each tile's view id with its shortcut. The order of package names matters, because
     * launchIntentOf takes the first one that has a launch intent.
     */
    private val favoriteShortcuts = listOf(
        R.id.favoriteDiscordView to FavoriteAppShortcut(listOf("com.discord"), "Discord", "Discord", "https://discord.com", R.drawable.icon_discord),
        R.id.favoriteInstagramView to FavoriteAppShortcut(listOf("com.instagram.android"), "Instagram", "Instagram", "https://www.instagram.com", R.drawable.icon_instagram),
        R.id.favoriteNetflixView to FavoriteAppShortcut(listOf("com.netflix.mediaclient"), "Netflix", "Netflix", "https://www.netflix.com", R.drawable.icon_netflix),
        R.id.favoriteSpotifyView to FavoriteAppShortcut(listOf("com.spotify.music"), "Spotify", "Spotify", "https://open.spotify.com", R.drawable.icon_spotify),
        R.id.favoriteTelegramView to FavoriteAppShortcut(listOf("org.telegram.messenger", "org.telegram.messenger.web"), "Telegram", "Telegram", "https://web.telegram.org", R.drawable.icon_telegram),
        R.id.favoriteTikTokView to FavoriteAppShortcut(listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill"), "TikTok", "TikTok", "https://www.tiktok.com", R.drawable.icon_tiktok),
        R.id.favoriteTwitchView to FavoriteAppShortcut(listOf("tv.twitch.android.app"), "Twitch", "Twitch", "https://www.twitch.tv", R.drawable.icon_twitch),
        R.id.favoriteVkView to FavoriteAppShortcut(listOf("com.vkontakte.android"), "ВКонтакте", "VK", "https://vk.com", R.drawable.icon_vk),
        R.id.favoriteXView to FavoriteAppShortcut(listOf("com.twitter.android"), "X", "X", "https://x.com", R.drawable.icon_x),
        R.id.favoriteYoutubeView to FavoriteAppShortcut(listOf("com.google.android.youtube"), "YouTube", "YouTube", "https://www.youtube.com", R.drawable.icon_youtube),
    )

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires.
     * RESULT_OK moves on to the VPN permission step; any other result, including back, only shows
     * a toast.
     */
    private val disclosureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) requestVpnPermissionThenConnect() else toast(R.string.disclosure_screen_cancelled_toast)
    }
    /**
     * Receives the result of the system VPN consent screen. Only RESULT_OK goes on to connect.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) connectSelectedRegion() else toast(R.string.vpn_permission_not_granted)
    }
    /**
     * The callback is empty because the result is not used here. The launcher exists so it can be
     * handed to InAppUpdateManager.attach.
     */
    private val updateLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val app = application as ElreRexAndroidApp
        val transport = app.transportContainer
        // The factory runs only when the provider has no stored instance yet. The cast is
        // unchecked because AndroidTransportController is the only class ever requested through
        // it.
        controller = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AndroidTransportController(transport.orchestrator, transport.stateStore, transport.diagnosticsHistory) as T
        })[AndroidTransportController::class.java]
        backendApiClient = app.backendContainer.apiClient
        storage = app.backendContainer.storage
        // The cached bootstrap lets the first render show the badge and locked regions before any
        // network reply arrives.
        backendBootstrap = storage.getBootstrap()
        // Seeding with the id already completed means an older result is never acted on. For
        // example, if the store replays a failed "op-7", both maybe* handlers return early until
        // "op-8" completes.
        handledOperationId = controller.diagnostics().lastCompletedOperationId

        val contentRoot = findViewById<ViewGroup>(R.id.contentRoot)
        // The time-of-day background is picked once at creation and does not change while the
        // screen stays open.
        contentRoot.setBackgroundResource(HomeDaypart.fromCurrentTime().screenBackgroundRes)
        // banner inserts at index 0, so healthCheckBanner, which is added second, ends up above
        // this one.
        captivePortalBanner = banner(contentRoot, R.string.captive_portal_banner_title, R.string.captive_portal_banner_action) {
            // runCatching covers devices that have no activity for this settings action, where
            // startActivity would throw.
            runCatching { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
        }
        healthCheckBanner = banner(contentRoot, R.string.health_check_banner_title, R.string.health_check_banner_action) {
            // Reconnects to the region currently saved, not the one the failing session used.
            controller.reconnect(requestedRegionCode = selectedRegionKey())
        }
        findViewById<View>(R.id.connectSliderTrack).setOnClickListener { onConnectControl() }
        findViewById<View>(R.id.menuButton).setOnClickListener { showMenu(it) }
        findViewById<View>(R.id.locationView).setOnClickListener { showRegionPicker() }
        findViewById<View>(R.id.accountChip).setOnClickListener { onAccountChip() }
        // Fed from dispatchTouchEvent, so swipes are seen anywhere on the screen.
        feedGestures = GestureDetector(this, FeedSwipeGestureListener(this))

        // Fills the registry from cached codes before the first render, so the location label and
        // the picker have cities even offline.
        HomeCityRegistry.seedFromCache(storage.getRegionCodes())
        renderSummary()
        renderFavorites()
        // All of these coroutines run in lifecycleScope and are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { observeTransportState() }
        // The presentation state drops equal values, so each finished attempt is also looked at here.
        lifecycleScope.launch {
            // The session check runs first. If it claims the id, maybeHandleConnectOutcome finds
            // the id already handled and returns without acting.
            transport.stateStore.state.map { it.lastCompletedOperationId }.distinctUntilChanged().collect {
                maybeHandleSessionExpired()
                maybeHandleConnectOutcome()
            }
        }
        lifecycleScope.launch { observeCaptivePortalState() }
        lifecycleScope.launch { refreshFromBackend() }

        // The lambda is called back with the restart prompt, once InAppUpdateManager decides an
        // update is ready to install.
        inAppUpdateManager = InAppUpdateManager(this) { showUpdateReadyPrompt() }
        inAppUpdateManager.attach(updateLauncher)
        inAppUpdateManager.checkForUpdate()
        // Only on a fresh start. After a recreation such as a rotation, the prompt and the
        // open-sheet extras would otherwise run a second time.
        if (savedInstanceState == null) {
            maybeShowCrashReportingPrompt()
            handleOpenExtras(intent)
        }
    }

    /**
     * Reached when an existing instance is reused. setIntent makes later getIntent calls see the
     * new extras, and the extras are handled here because onCreate does not run again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleOpenExtras(intent)
    }

    /**
     * Called on every return to the foreground, not only on the first start.
     */
    override fun onStart() {
        super.onStart()
        controller.onAppForegrounded()
    }

    /**
     * The update manager is detached before super so it drops its hold on this activity.
     */
    override fun onDestroy() {
        inAppUpdateManager.detach()
        super.onDestroy()
    }

    /**
     * The gesture detector sees every event, but its result is ignored, so child views still
     * receive every touch and a swipe does not consume the tap.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        feedGestures.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    fun toast(@StringRes resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    /** Status line, connect control, region and account chip, from the current state. */
    fun renderSummary(title: String = controller.presentationState.value.title) {
        // title can come from the caller while state is always read fresh. Any title other than
        // IDLE, CONNECTED and FAILED, a connecting phase for instance, shows the connecting text.
        val state = controller.presentationState.value
        val status = when (title) {
            "IDLE" -> R.string.connection_ready
            "CONNECTED" -> R.string.connection_connected
            "FAILED" -> R.string.connection_failed
            else -> R.string.connection_connecting
        }
        // The failure detail is added on its own line only for FAILED; in every other state only
        // the status text is shown.
        findViewById<TextView>(R.id.connectionDetailView).text =
            listOfNotNull(getString(status), state.detail.takeIf { title == "FAILED" }).joinToString("\n")
        findViewById<View>(R.id.connectSliderTrack).setBackgroundResource(
            when (title) {
                "IDLE" -> R.drawable.bg_connect_slider_idle
                "CONNECTED" -> R.drawable.bg_connect_slider_connected
                "FAILED" -> R.drawable.bg_connect_slider_failed
                else -> R.drawable.bg_connect_slider_busy
            },
        )
        // The label follows canDisconnect rather than title, so a busy state that can be cancelled
        // reads as disconnect.
        findViewById<TextView>(R.id.connectSliderLabel).setText(
            if (state.canDisconnect) R.string.connect_button_disconnect else R.string.connect_button_connect_now,
        )
        // byKey resolves the saved key to a known city, so the label always has a flag and a name.
        val city = HomeCityExperience.byKey(selectedRegionKey())
        findViewById<TextView>(R.id.locationView).text = "${city.flagEmoji} ${city.cityLabel(Locale.getDefault())}"
        renderAccountChip()
    }

    /**
     * Acts only on a new completed operation whose failure reason is SESSION_EXPIRED. In that case
     * it opens sign-in in a cleared task, so back cannot return here, and finishes this activity.
     */
    fun maybeHandleSessionExpired() {
        val diagnostics = controller.diagnostics()
        val operationId = diagnostics.lastCompletedOperationId
        if (operationId == null || operationId == handledOperationId) return
        // Any other failure leaves the id unclaimed, so maybeHandleConnectOutcome still handles
        // it.
        if (diagnostics.lastFailureReasonCode != "SESSION_EXPIRED") return
        handledOperationId = operationId
        startActivity(
            Intent(this, AuthActivity::class.java)
                .putExtra(AuthActivity.EXTRA_SESSION_EXPIRED, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    }

    /**
     * Handles each new completed operation once: success, refusal of the region, or failures that
     * count toward the streak.
     */
    fun maybeHandleConnectOutcome() {
        val diagnostics = controller.diagnostics()
        val operationId = diagnostics.lastCompletedOperationId
        if (operationId == null || operationId == handledOperationId) return
        handledOperationId = operationId
        val region = selectedRegionKey()
        val reason = diagnostics.lastFailureReasonCode
        // The pending favorite is taken and cleared on any new outcome. A failed or refused
        // connect therefore drops it instead of opening it on some later connect.
        val favorite = pendingFavorite.also { pendingFavorite = null }
        when {
            diagnostics.phase == "CONNECTED" -> {
                failureStreak.reset()
                favorite?.let { openFavorite(it) }
            }
            // Completed phases other than CONNECTED and FAILED only consume the id.
            diagnostics.phase != "FAILED" -> Unit
            reason == "REGION_UNAVAILABLE" -> {
                val keys = HomeCityRegistry.availableCities.map { it.key }
                // Usable keys are the available cities minus those locked by the bootstrap's
                // allowed codes, worked out the same way as in the region picker.
                val usable = RegionAccess.usableKeys(keys, RegionAccess.lockedKeys(keys, backendBootstrap?.allowedRegionCodes))
                // A null result means no other usable region exists: the no-alternative toast is
                // shown and nothing is switched.
                val alternative = RegionRefusal.pickAlternative(usable, region)
                    ?: return toast(R.string.region_unavailable_no_alternative)
                Toast.makeText(this, getString(R.string.region_unavailable_switched, HomeCityExperience.byKey(alternative).cityLabel(Locale.getDefault())), Toast.LENGTH_LONG).show()
                // Saves the alternative and redraws, so the label already shows the new city while
                // the switch is in progress.
                selectRegion(alternative)
                // The refused attempt may still be winding down; switchRegion connects after it.
                controller.switchRegion(alternative)
            }
            // Shows the retry hint only when the reason counts and recordFailure returns true for
            // this region at the current time. Any other failure produces nothing.
            ConnectFailureStreak.countsTowardStreak(reason) && failureStreak.recordFailure(region, System.currentTimeMillis()) ->
                AlertDialog.Builder(this)
                    .setTitle(R.string.connect_retry_hint_title)
                    .setMessage(R.string.connect_retry_hint_message)
                    .setPositiveButton(R.string.connect_retry_hint_switch) { _, _ -> showRegionPicker() }
                    .setNegativeButton(R.string.connect_retry_hint_dismiss, null)
                    .show()
        }
    }

    /**
     * Restarts the probe for the current state. The earlier job is cancelled first so a result
     * from an older connection cannot drive the banner.
     */
    fun maybeRunHealthCheck() {
        healthCheckJob?.cancel()
        // When not connected, no probe runs and the banner is hidden.
        if (controller.presentationState.value.title != "CONNECTED") {
            healthCheckBanner?.visibility = View.GONE
            return
        }
        // The probe receives applicationContext rather than the activity.
        healthCheckJob = lifecycleScope.launch { runHealthCheckProbe(InternetHealthProbe(applicationContext)) }
    }

    fun openFeedActivity() {
        startActivity(FeedActivity.createIntent(this))
    }

    /** Devices from the bootstrap; this device can't be unlinked. */
    fun showDevicesSheet() {
        // With no bootstrap yet, it fetches one and calls itself again. Because the field is set
        // by then, the second call goes straight on to build the sheet. A failed fetch shows a
        // toast.
        val bootstrap = backendBootstrap ?: run {
            lifecycleScope.launch {
                runCatching { backendBootstrap = backendApiClient.bootstrap() }
                    .onSuccess { showDevicesSheet() }
                    .onFailure { toast(R.string.devices_sheet_load_failed) }
            }
            return
        }
        // A device counts as this one when its installationId equals the one kept in storage.
        val thisInstallation = storage.getInstallationId()
        val devices = bootstrap.devices
        val labels = devices.map { device ->
            val name = device.deviceName ?: device.platform
            if (device.installationId == thisInstallation) "$name — ${getString(R.string.devices_sheet_this_device)}"
            else "$name — " + (device.lastSeenAt?.let { getString(R.string.devices_sheet_last_seen, it) } ?: getString(R.string.devices_sheet_never_seen))
        }
        val builder = AlertDialog.Builder(this).setTitle(R.string.devices_sheet_title)
        // An empty device list shows the empty message instead of rows.
        if (devices.isEmpty()) builder.setMessage(R.string.devices_sheet_empty)
        builder.setItems(labels.toTypedArray()) { _, which ->
            val device = devices[which]
            // Tapping this device's own row shows a toast and returns without asking for
            // confirmation.
            if (device.installationId == thisInstallation) return@setItems toast(R.string.devices_unlink_current_disabled)
            AlertDialog.Builder(this)
                .setTitle(R.string.devices_unlink_confirm_title)
                .setMessage(getString(R.string.devices_unlink_confirm_message, labels[which]))
                .setPositiveButton(R.string.devices_unlink_confirm_ok) { _, _ -> lifecycleScope.launch { unlinkDevice(device) } }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }.show()
    }

    /**
     * Fetches the bootstrap only when a session exists. Failures are swallowed so the cached
     * values stay in place.
     */
    private suspend fun refreshFromBackend() {
        if (storage.getSession() != null) {
            runCatching { backendBootstrap = backendApiClient.bootstrap() }
        }
        // Regions are fetched even without a session. On success the registry is updated and the
        // codes are saved, so the next cold start seeds from them.
        runCatching { backendApiClient.fetchRegions() }.onSuccess { regions ->
            HomeCityRegistry.applyBackendRegions(regions)
            storage.saveRegionCodes(HomeCityRegistry.availableCities.map { it.key })
        }
        // Redraws once both requests are done, so a newer bootstrap and region set show together.
        renderSummary()
        // A failed or null announcement returns early. The offer card is made visible only at the
        // end of this method.
        val announcement = runCatching { backendApiClient.fetchAnnouncement(Locale.getDefault().language) }.getOrNull() ?: return
        findViewById<TextView>(R.id.offerTitleView).text = announcement.text
        findViewById<TextView>(R.id.offerCtaView).apply {
            // The call-to-action text falls back to the URL, and the button is hidden when there
            // is no URL at all.
            text = announcement.linkText ?: announcement.linkUrl
            visibility = if (announcement.linkUrl != null) View.VISIBLE else View.GONE
            setOnClickListener {
                // runCatching covers a device with no app that can open the link.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(announcement.linkUrl))) }
                    .onFailure { toast(R.string.external_link_open_error) }
            }
        }
        findViewById<View>(R.id.offerCardContainer).visibility = View.VISIBLE
    }

    /**
     * The two extras are independent: when both are set, both sheets open.
     */
    private fun handleOpenExtras(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_OPEN_DEVICES, false) == true) showDevicesSheet()
        if (intent?.getBooleanExtra(EXTRA_OPEN_EXPORT, false) == true) showExportSheet()
    }

    /**
     * The result is the key of the city that byKey returns, which can differ from the stored key
     * when the stored one is missing or unknown.
     */
    private fun selectedRegionKey(): String = HomeCityExperience.byKey(storage.getSelectedRegionKey().orEmpty()).key

    /** Disclosure first, then the VPN permission, then connect; disconnects when connected. */
    private fun onConnectControl() {
        when {
            // Checked first, so a tap while the controller can disconnect, mid-connect included,
            // disconnects instead of connecting again.
            controller.presentationState.value.canDisconnect -> controller.disconnect()
            // Until the storage flag is set, every connect goes through the disclosure screen,
            // whose OK result leads back to the permission step.
            !storage.isVpnDisclosureAccepted() -> disclosureLauncher.launch(Intent(this, DisclosureActivity::class.java))
            else -> requestVpnPermissionThenConnect()
        }
    }

    private fun requestVpnPermissionThenConnect() {
        // A null intent means consent has already been given, so the connect starts directly
        // without the system dialog.
        val permission = controller.prepareVpnPermissionIntent()
        if (permission != null) vpnPermissionLauncher.launch(permission) else connectSelectedRegion()
    }

    /** Without a session the anonymous trial is issued first; a failure shows in the status. */
    private fun connectSelectedRegion() {
        // The region key is read again after the profile issue, so a change made in between is the
        // one that gets connected.
        lifecycleScope.launch {
            if (storage.getSession() == null) {
                // A failed anonymous issue is ignored and the connect still runs, so the failure
                // shows up in the status.
                runCatching { backendApiClient.issueAnonymousProfile(requestedRegionCode = selectedRegionKey()) }
                    .onSuccess { backendBootstrap = storage.getBootstrap() }
            }
            controller.connect(selectedRegionKey())
        }
    }

    /** Each tile: its label, and the installed app's icon or else the shortcut's own. */
    private fun renderFavorites() {
        val locale = Locale.getDefault()
        // Converts 40 dp to pixels; at density 2.75 this gives 110 px.
        val size = (40 * resources.displayMetrics.density).toInt()
        for ((id, shortcut) in favoriteShortcuts) {
            // Uses the package of the launch intent's component, which is the package that
            // actually resolved.
            val installed = launchIntentOf(shortcut)?.component?.packageName
            // getApplicationIcon can throw when the package is missing, so the bundled drawable is
            // used instead.
            val icon = installed?.let { runCatching { packageManager.getApplicationIcon(it) }.getOrNull() }
                ?: AppCompatResources.getDrawable(this, shortcut.fallbackIconRes)
            // setCompoundDrawables draws using the bounds already set on the drawable, so they
            // have to be set here.
            icon?.setBounds(0, 0, size, size)
            findViewById<TextView>(id).apply {
                text = shortcut.label(locale)
                setCompoundDrawables(null, icon, null, null)
                setOnClickListener { onFavoriteTile(shortcut) }
            }
        }
    }

    /** Opens the app when connected; otherwise connects first, as the connect control does. */
    private fun onFavoriteTile(shortcut: FavoriteAppShortcut) {
        // The shortcut is remembered even when a connect cannot start now, so the next completed
        // connect decides whether it opens.
        val state = controller.presentationState.value
        if (state.title == "CONNECTED") return openFavorite(shortcut)
        pendingFavorite = shortcut
        // While the controller cannot start a connect, the tile only shows a waiting toast and
        // leaves the shortcut pending.
        if (!state.canConnect) return toast(R.string.favorite_waiting_connection)
        toast(R.string.favorite_connecting_to_open)
        onConnectControl()
    }

    /** The launch intent of the shortcut's first installed package. */
    private fun launchIntentOf(shortcut: FavoriteAppShortcut): Intent? =
        shortcut.packageNames.firstNotNullOfOrNull { packageManager.getLaunchIntentForPackage(it) }

    /** The first installed package's launch intent, else the website. */
    private fun openFavorite(shortcut: FavoriteAppShortcut) {
        // The installed app wins. Otherwise a not-installed toast is shown, then the website is
        // opened.
        val launch = launchIntentOf(shortcut)
        if (launch != null) return startActivity(launch)
        toast(R.string.favorite_app_not_installed)
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(shortcut.fallbackUrl))) }
            .onFailure { toast(R.string.external_link_open_error) }
    }

    /**
     * Only saves and redraws. Reconnecting is left to the caller, as in the picker and the refusal
     * handling.
     */
    private fun selectRegion(key: String) {
        storage.saveSelectedRegionKey(key)
        renderSummary()
    }

    /**
     * Rows follow pickerOrder. Locked rows show a badge and refuse taps. Picking a usable region
     * while connected switches straight away; otherwise the next connect uses it.
     */
    private fun showRegionPicker() {
        val dialog = sheet(R.layout.bottom_sheet_region_picker)
        val list = dialog.findViewById<LinearLayout>(R.id.regionSheetList)
        val keys = HomeCityRegistry.availableCities.map { it.key }
        // Uses the same lockedKeys call as the refusal handling, so the picker and auto-switch
        // agree on which cities are usable.
        val locked = RegionAccess.lockedKeys(keys, backendBootstrap?.allowedRegionCodes)
        val locale = Locale.getDefault()
        for (key in RegionAccess.pickerOrder(keys, locked)) {
            val city = HomeCityExperience.byKey(key)
            val row = layoutInflater.inflate(R.layout.region_picker_row, list, false)
            row.findViewById<TextView>(R.id.regionRowFlag).text = city.flagEmoji
            row.findViewById<TextView>(R.id.regionRowCity).text = city.cityLabel(locale)
            row.findViewById<TextView>(R.id.regionRowCountry).text = city.countryLabel(locale)
            row.findViewById<TextView>(R.id.regionRowPing).text =
                if (key in locked) getString(R.string.region_row_locked_badge) else getString(R.string.region_row_ping, city.pingMs)
            // The selected key is read from storage for each row, so only the saved region is
            // highlighted.
            row.setBackgroundResource(if (key == selectedRegionKey()) R.drawable.bg_region_row_selected else R.drawable.bg_region_row)
            row.setOnClickListener {
                if (key in locked) return@setOnClickListener toast(R.string.region_locked_message)
                dialog.dismiss()
                selectRegion(key)
                // Without a live connection the choice is only saved.
                if (controller.presentationState.value.title == "CONNECTED") controller.switchRegion(key)
            }
            list.addView(row)
        }
        dialog.show()
    }

    /**
     * Anonymous only when the bootstrap says so and the policy sees no contradiction with the
     * email held in the session.
     */
    private fun isAnonymousIdentity(): Boolean {
        val anonymous = backendBootstrap?.isAnonymous == true
        return anonymous && !AccountIdentityPolicy.bootstrapContradictsSession(anonymous, storage.getSession()?.email)
    }

    private fun accountBadge(): AccountBadge {
        val bootstrap = backendBootstrap
        // The policy receives whether a bootstrap exists at all, so a missing bootstrap still
        // yields a badge value.
        return AccountTierBadgePolicy.decide(bootstrap != null, bootstrap?.isEarlyAccessMode == true, bootstrap?.entitlementsTier, bootstrap?.entitlementsStatus)
    }

    private fun badgeLabel(): String {
        val badge = accountBadge()
        // A plan label from the catalogue wins, in Russian when the device language is ru. A null
        // falls back to this app's own string for the badge.
        return AccountTierBadgePolicy.catalogueLabel(badge, backendBootstrap?.planLabelRu, backendBootstrap?.planLabelEn, Locale.getDefault().language == "ru")
            ?: getString(
                when (badge) {
                    AccountBadge.EARLY_ACCESS -> R.string.account_badge_early_access
                    AccountBadge.TRIAL -> R.string.account_badge_trial
                    AccountBadge.PRO_10 -> R.string.account_badge_pro_10
                    AccountBadge.PRO_5 -> R.string.account_badge_pro_5
                    AccountBadge.PREMIUM -> R.string.account_badge_premium
                    AccountBadge.FREE -> R.string.account_badge_free
                    AccountBadge.UNKNOWN -> R.string.account_badge_unknown
                },
            )
    }

    /**
     * The chip shows sign-in with no session, the trial title for an anonymous identity, and
     * otherwise the session email, then the bootstrap email, then sign-in.
     */
    private fun renderAccountChip() {
        val session = storage.getSession()
        findViewById<TextView>(R.id.accountChipEmail).text = when {
            session == null -> getString(R.string.account_chip_signin_title)
            isAnonymousIdentity() -> getString(R.string.account_chip_anon_trial_title)
            else -> session.email ?: backendBootstrap?.email ?: getString(R.string.account_chip_signin_title)
        }
        findViewById<TextView>(R.id.accountChipBadge).apply {
            // The badge shows only when both a session and a bootstrap exist; its text and
            // background are set either way.
            visibility = if (session != null && backendBootstrap != null) View.VISIBLE else View.GONE
            text = badgeLabel()
            setBackgroundResource(if (AccountTierBadgePolicy.isPremium(accountBadge())) R.drawable.bg_account_badge_pro else R.drawable.bg_account_badge_free)
        }
    }

    private fun onAccountChip() {
        val session = storage.getSession()
        // The policy decides between the login form and the account sheet from the anonymous flag,
        // the session email and whether a session exists.
        if (AccountIdentityPolicy.chipTapShouldOpenSignIn(backendBootstrap?.isAnonymous == true, session?.email, session != null)) {
            showLoginForm()
        } else {
            showAccountSheet()
        }
    }

    /**
     * Builds the fields in code and passes the views to LoginAction. renderSummary runs after it
     * returns so the chip shows the new identity.
     */
    private fun showLoginForm() {
        val email = EditText(this).apply { setHint(R.string.account_email_hint) }
        val password = EditText(this).apply {
            setHint(R.string.account_password_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.account_login_title)
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(email); addView(password) })
            .setPositiveButton(R.string.account_login_action) { _, _ ->
                lifecycleScope.launch {
                    // LoginAction is called directly inside the coroutine, so renderSummary waits
                    // for it to finish.
                    LoginAction(this@MainActivity, email, password)()
                    renderSummary()
                }
            }
            .setNeutralButton(R.string.menu_register) { _, _ -> startActivity(Intent(this, AuthActivity::class.java)) }
            .show()
    }

    private fun showAccountSheet() {
        val dialog = sheet(R.layout.bottom_sheet_account)
        dialog.findViewById<TextView>(R.id.accountSheetEmail).text = storage.getSession()?.email ?: backendBootstrap?.email
        dialog.findViewById<TextView>(R.id.accountSheetBadge).text = badgeLabel()
        // Each row dismisses the sheet before its action runs.
        dialog.findViewById<View>(R.id.accountSheetSyncRow).setOnClickListener {
            dialog.dismiss()
            syncAccount()
        }
        dialog.findViewById<View>(R.id.accountSheetLogoutRow).setOnClickListener {
            dialog.dismiss()
            // Inside launch, this is the coroutine scope, and that scope is what LogoutAndFinish
            // receives.
            lifecycleScope.launch { LogoutAndFinish(this@MainActivity)(this) }
        }
        dialog.show()
    }

    private fun showExportSheet() {
        // Without a stored profile, only a toast is shown.
        val profile = storage.getLastIssuedProfile() ?: return toast(R.string.export_connection_missing_profile)
        val payload = BackendProfileExportFormatter.build(profile)
        // Only the parts the formatter produced get actions. Labels and actions come from the same
        // list, so the tapped index picks the matching action.
        val actions = listOfNotNull(
            payload.connectionUri?.let { uri -> R.string.export_connection_copy_link to { copy(R.string.export_connection_clip_label, uri, R.string.export_connection_link_copied) } },
            payload.connectionUri?.let { uri -> R.string.export_connection_share_link to { share(uri, R.string.export_connection_share_title) } },
            payload.clientConfigJson?.let { json -> R.string.export_connection_copy_json to { copy(R.string.export_connection_json_clip_label, json, R.string.export_connection_json_copied) } },
            payload.clientConfigJson?.let { json -> R.string.export_connection_share_json to { share(json, R.string.export_connection_share_json_title) } },
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.export_connection_title) + "\n" + payload.connectionLabel)
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    /**
     * Puts plain text on the clipboard under a readable label, then confirms with a toast.
     */
    private fun copy(@StringRes label: Int, text: String, @StringRes done: Int) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(getString(label), text))
        toast(done)
    }

    private fun share(text: String, @StringRes title: Int) {
        // The chooser lets the user pick the target app; no app is set here.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), getString(title)))
    }

    /** Launchable apps (this one left out), saved as excluded packages when the sheet closes. */
    private fun showExclusionsSheet() {
        val dialog = sheet(R.layout.bottom_sheet_exclusions)
        val list = dialog.findViewById<LinearLayout>(R.id.exclusionsList)
        val counter = dialog.findViewById<TextView>(R.id.exclusionsCounter)
        // One mutable set is shared by the search watcher and every row. Taps change it in place,
        // and it is saved when the sheet closes.
        val selected = storage.getExcludedPackages().toMutableSet()
        // Lists launcher activities and leaves this app out. distinctBy keeps one entry per
        // package, since an app can have several launcher activities.
        val entries = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName != packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { InstalledAppEntry(it.activityInfo.packageName, it.loadLabel(packageManager).toString(), it.loadIcon(packageManager)) }
            .sortedWith(InstalledAppLabelComparator(Locale.getDefault()))
        dialog.findViewById<EditText>(R.id.exclusionsSearchField)
            .addTextChangedListener(ExclusionSearchWatcher(list, this, entries, selected, counter))
        // The first fill, before any search text has been typed.
        rebuildExclusionsList(list, this, entries, selected, counter, "")
        // Saves on every way of closing, including back or a tap outside. The toast says the
        // change takes effect on reconnect, because no reconnect is started here.
        dialog.setOnDismissListener {
            storage.saveExcludedPackages(selected)
            toast(R.string.exclusions_apply_on_reconnect)
        }
        dialog.show()
    }

    private fun showMenu(anchor: View) {
        // The string ids double as menu item ids, so the click handler matches on the same ids,
        // and the list order is the menu order.
        val items = listOf(
            R.string.menu_plans, R.string.menu_settings, R.string.menu_support, R.string.menu_feed,
            R.string.menu_exclusions, R.string.menu_devices, R.string.menu_account,
        )
        PopupMenu(this, anchor).apply {
            items.forEach { menu.add(0, it, 0, it) }
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.string.menu_plans -> startActivity(PlansActivity.createIntent(this@MainActivity))
                    R.string.menu_settings -> startActivity(SettingsActivity.createIntent(this@MainActivity))
                    R.string.menu_support -> openSupport()
                    R.string.menu_feed -> openFeedActivity()
                    R.string.menu_exclusions -> showExclusionsSheet()
                    R.string.menu_devices -> showDevicesSheet()
                    R.string.menu_account -> onAccountChip()
                }
                true
            }
        }.show()
    }

    private fun openSupport() {
        // The build flag chooses between the staging and production site.
        val site = if (BackendConfig.isStagingBuild) "https://staging.appsite.example" else "https://app.appsite.example"
        // Only ru and en are used in the URL paths; every other language gets en.
        val language = if (Locale.getDefault().language == "ru") "ru" else "en"
        // The crash and process-exit logs are included only when a previous record can be read.
        val appInfo = listOfNotNull(
            "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}",
            AndroidCrashLog.read(applicationContext)?.let { "Last crash:\n$it" },
            AndroidProcessExitLog.read(applicationContext)?.let { "Last process exit:\n$it" },
        ).joinToString("\n")
        startActivity(
            SupportAssistantActivity.createIntent(
                this,
                snapshot = controller.supportSummary().body,
                accountUrl = "$site/$language/account",
                websiteUrl = "$site/$language",
                aiUrl = "$site/$language/support",
                appInfo = appInfo,
            ),
        )
    }

    /**
     * Shown only once. The flag is saved before the dialog appears, so dismissing it without
     * choosing leaves collection unchanged and it is never asked again.
     */
    private fun maybeShowCrashReportingPrompt() {
        if (storage.wasCrashReportingPromptShown()) return
        storage.saveCrashReportingPromptShown()
        AlertDialog.Builder(this)
            .setTitle(R.string.crashlytics_prompt_title)
            .setMessage(R.string.crashlytics_prompt_body)
            .setPositiveButton(R.string.crashlytics_prompt_enable) { _, _ -> setCrashReporting(true) }
            .setNegativeButton(R.string.crashlytics_prompt_decline) { _, _ -> setCrashReporting(false) }
            .show()
    }

    private fun setCrashReporting(enabled: Boolean) {
        // The preference is saved before the Crashlytics call, which is wrapped so a failure to
        // get the instance cannot crash the activity.
        storage.saveCrashReportingEnabled(enabled)
        runCatching { FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled) }
    }

    private fun showUpdateReadyPrompt() {
        // Installing happens only through the positive button; the dialog has no dismiss action.
        AlertDialog.Builder(this)
            .setMessage(R.string.in_app_update_ready_message)
            .setPositiveButton(R.string.in_app_update_ready_action) { _, _ -> inAppUpdateManager.completeFlexibleUpdate() }
            .show()
    }

    /**
     * A plain Dialog that shows the given layout; callers look up views on it and then call show.
     */
    private fun sheet(layout: Int): Dialog = Dialog(this).apply { setContentView(layout) }

    /** A banner built in code at the top of the content, hidden until its state shows it. */
    private fun banner(parent: ViewGroup, @StringRes title: Int, @StringRes action: Int, onAction: () -> Unit): View =
        TextView(this).apply {
            // Padding is in raw pixels, not dp. The view is inserted at index 0 and starts GONE.
            text = "${getString(title)} — ${getString(action)}"
            setBackgroundResource(R.drawable.bg_banner_chip)
            setPadding(24, 16, 24, 16)
            visibility = View.GONE
            setOnClickListener { onAction() }
            parent.addView(this, 0)
        }

    /**
     * Intent extra keys that handleOpenExtras reads as booleans.
     */
    companion object {
        const val EXTRA_OPEN_DEVICES = "elrerex.open_devices"
        const val EXTRA_OPEN_EXPORT = "elrerex.open_export"
    }
}

/** Fills the exclusions list with the entries that match [query]; a tap toggles an app. */
internal fun rebuildExclusionsList(
    listContainer: LinearLayout,
    activity: MainActivity,
    entries: List<MainActivity.InstalledAppEntry>,
    selected: MutableSet<String>,
    counterView: TextView,
    query: String,
) {
    // Every call removes and inflates all matching rows again. The query is trimmed and matched
    // against the label or the package name, ignoring case.
    listContainer.removeAllViews()
    val needle = query.trim()
    entries.filter { it.label.contains(needle, ignoreCase = true) || it.packageName.contains(needle, ignoreCase = true) }
        .forEach { entry ->
            val row = activity.layoutInflater.inflate(R.layout.exclusions_picker_row, listContainer, false)
            row.findViewById<TextView>(R.id.exclusionRowLabel).text = entry.label
            row.findViewById<ImageView>(R.id.exclusionRowIcon).setImageDrawable(entry.icon)
            val check = row.findViewById<CheckBox>(R.id.exclusionRowCheck)
            // The checkbox mirrors the shared set, so a selection survives rebuilds between
            // queries.
            check.isChecked = entry.packageName in selected
            row.setOnClickListener {
                // remove returns false when the package is absent, and then it is added. A row
                // tapped twice is therefore left unselected.
                if (!selected.remove(entry.packageName)) selected.add(entry.packageName)
                check.isChecked = entry.packageName in selected
                // The counter is updated on each tap as well as after each rebuild.
                counterView.text = exclusionsCounterText(activity, selected.size)
            }
            listContainer.addView(row)
        }
    counterView.text = exclusionsCounterText(activity, selected.size)
}

/**
 * The plural form is picked by hand: 0 uses the none text, 1 the single form, and any other count
 * the many form.
 */
private fun exclusionsCounterText(activity: MainActivity, count: Int): String = when (count) {
    0 -> activity.getString(R.string.exclusions_counter_none)
    1 -> activity.getString(R.string.exclusions_counter_some, count)
    else -> activity.getString(R.string.exclusions_counter_some_many, count)
}
