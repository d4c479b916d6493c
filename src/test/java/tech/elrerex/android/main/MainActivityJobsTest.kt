/*
 * Drives MainActivity end to end under Robolectric against the app's own containers. Each test
 * opens the screen with [opened], acts through views, menus, dialogs and activity results, and
 * waits with [drive]. [drive] forwards service intents the app started to a controller for
 * AndroidSingBoxVpnService and advances the main looper until a condition holds. The runtime
 * registry, the network event bus, the VPN prepare result and the update manager factory are
 * process-wide, so @Before and @After reset them and stop any tunnel left running. Accounts use
 * random emails so tests don't share backend users.
 */
package tech.elrerex.android.main

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import tech.elrerex.android.AuthActivity
import tech.elrerex.android.BuildConfig
import tech.elrerex.android.DisclosureActivity
import tech.elrerex.android.ElreRexAndroidApp
import tech.elrerex.android.FeedActivity
import tech.elrerex.android.HomeDaypart
import tech.elrerex.android.MainActivity
import tech.elrerex.android.PlansActivity
import tech.elrerex.android.R
import tech.elrerex.android.SettingsActivity
import tech.elrerex.android.SupportAssistantActivity
import tech.elrerex.android.backend.login
import tech.elrerex.android.backend.register
import tech.elrerex.android.testing.StandIn
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.TransportPhase.CONNECTED
import tech.elrerex.android.transport.model.TransportPhase.FAILED
import tech.elrerex.android.transport.model.TransportPhase.IDLE
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.runtime.AndroidVpnRuntimeRegistry
import tech.elrerex.android.transport.runtime.network.CaptivePortalState
import tech.elrerex.android.transport.runtime.network.NetworkChangeEventBus
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxVpnService
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxVpnServiceContract
import tech.elrerex.android.update.InAppUpdateManager

/**
 * The main screen's jobs through MainActivity as the app joins it: the backend stand-in behind the
 * API client, and the VPN service over the libbox stand-in (Robolectric only records the service
 * intents, so [drive] hands them to the service).
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * The cast fails unless the application under test is ElreRexAndroidApp. Its containers supply
     * the storage, the API client and the state store used below.
     */
    private val app = RuntimeEnvironment.getApplication() as ElreRexAndroidApp
    private val storage get() = app.backendContainer.storage
    private val api get() = app.backendContainer.apiClient
    /**
     * A getter rather than a value, so every drive condition reads the state as it is at that
     * moment.
     */
    private val state get() = app.transportContainer.stateStore.state.value
    /**
     * Null until drive first sees a start intent. It is then reused, so later intents reach the
     * same service instance.
     */
    private var service: ServiceController<AndroidSingBoxVpnService>? = null
    /**
     * Each startCommand takes the next start ID, whether it comes from drive or from
     * stopTheTunnel.
     */
    private var startId = 1

    @Before
    fun resetProcessWideState() {
        // The registry outlives a single test, so it is set back to idle facts before each one.
        AndroidVpnRuntimeRegistry.update(AndroidRuntimeFacts(AndroidRuntimeStateSummary.IDLE))
        NetworkChangeEventBus.updateCaptivePortalState(CaptivePortalState.UNKNOWN)
        // Robolectric's VpnService.prepare asks for consent unless told otherwise.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopTheTunnel() {
        // Clears a consent intent a test may have left, so it does not affect the next test.
        ShadowVpnService.setPrepareResult(null)
        // Undoes the fake factory that the update test installs.
        InAppUpdateManager.managerFactory = AppUpdateManagerFactory::create
        // Only runs when a service was built. It sends the stop action as one more start command.
        service?.withIntent(AndroidSingBoxVpnServiceContract.intentFor(app, AndroidSingBoxVpnServiceContract.ACTION_STOP))?.startCommand(0, startId++)
    }

    // --- helpers

    /** Hands recorded intents to the VPN service and runs the main looper until [done] holds. */
    private fun drive(done: () -> Boolean) {
        // A wall-clock limit of 30 seconds. The failure message shows the phase and the last
        // failure to help diagnose a hang.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "not reached: ${state.phase} ${state.lastFailure}" }
            // nextStartedService removes the oldest recorded intent, so each intent is delivered
            // exactly once.
            shadowOf(app).nextStartedService?.let { intent ->
                val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
                if (running == null) {
                    service = Robolectric.buildService(AndroidSingBoxVpnService::class.java, intent).create().also { it.startCommand(0, startId++) }
                } else {
                    running.withIntent(intent).startCommand(0, startId++)
                }
            }
            // idleFor moves the looper clock 50 ms and runs what falls due. The real sleep lets
            // background threads such as network calls make progress. For example, a reply that
            // takes 100 ms of real time is seen after a few rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(15)
        }
    }

    /** Opens the screen and waits until its backend refresh (bootstrap, regions, announcement) ended. */
    private fun opened(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { activity ->
            drive { activity.findViewById<View>(R.id.offerCardContainer).visibility == View.VISIBLE }
        }

    /**
     * Registers a random email and logs in with it. The tests that follow read the session from
     * storage, so login keeps it there.
     */
    private fun signedIn(): String {
        val email = "main-${UUID.randomUUID()}@example.test"
        runBlocking {
            api.register(email, PASSWORD, null)
            api.login(email, PASSWORD)
        }
        return email
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Depth-first list of the view and all its descendants, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * The window is non-null only for a dialog that has been created.
     */
    private fun texts(dialog: Dialog) = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * The cast fails when the latest dialog is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the positive button; the dialog hands the tap on through the main looper. */
    private fun ok(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun items(dialog: AlertDialog) = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    /**
     * Passes the position as the item ID too.
     */
    private fun tapItem(dialog: AlertDialog, which: Int) = dialog.listView.performItemClick(dialog.listView, which, which.toLong())

    private fun tapConnect(activity: MainActivity) = activity.findViewById<View>(R.id.connectSliderTrack).performClick()

    /**
     * Removes the pending start-for-result intent and returns the given code with an empty Intent,
     * as if that screen had finished.
     */
    private fun answer(activity: MainActivity, resultCode: Int) =
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, Intent())

    /**
     * The menu item IDs here are the string resource IDs of their titles, so [item] is passed as
     * both.
     */
    private fun menu(activity: MainActivity, item: Int) {
        activity.findViewById<View>(R.id.menuButton).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
    }

    /**
     * Removes the intent it returns, so each started activity is checked once.
     */
    private fun started(activity: MainActivity): Intent = shadowOf(activity).nextStartedActivity

    // --- jobs

    @Test
    fun aGuestOpensTheScreenWithDaypartRegionsAndAReconciledRuntime() {
        val activity = opened()
        // Region codes are kept in the order the backend sent them.
        assertEquals(listOf("nl", "se", "de", "fi", "pl"), storage.getRegionCodes())
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1 Amsterdam", text(activity, R.id.locationView))
        assertEquals(string(R.string.account_chip_signin_title), text(activity, R.id.accountChipEmail))
        assertEquals(string(R.string.connection_ready), text(activity, R.id.connectionDetailView))
        val background = activity.findViewById<View>(R.id.contentRoot).background
        // The daypart is computed the same way the screen computes it, so the test passes at any
        // time of day.
        assertEquals(HomeDaypart.fromCurrentTime().screenBackgroundRes, shadowOf(background).createdFromResId)
        // Waits for the runtime to record that it refreshed its facts when the app came to the
        // foreground.
        drive { state.lifecycleEvents.any { it.name == "runtime_facts_refreshed_app_foregrounded" } }
    }

    @Test
    fun aGuestConnectsThroughDisclosurePermissionAndTrialThenDisconnects() {
        val activity = opened()
        // A non-null prepare result means the system would ask for VPN consent.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tapConnect(activity)
        // The disclosure is not accepted yet, so the first tap opens it. Peek leaves the intent in
        // place for answer() to take.
        assertEquals(DisclosureActivity::class.java.name, shadowOf(activity).peekNextStartedActivityForResult().intent.component!!.className)
        // Saved before answering OK, as the disclosure screen would do on accept.
        storage.saveVpnDisclosureAccepted(true)
        answer(activity, Activity.RESULT_OK)
        // After the disclosure, the connect flow goes on to the consent intent.
        assertEquals("consent", shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        // Cleared so that the next prepare reports consent as already given.
        ShadowVpnService.setPrepareResult(null)
        answer(activity, Activity.RESULT_OK)
        drive { state.phase == CONNECTED && text(activity, R.id.connectionDetailView) == string(R.string.connection_connected) }
        // With no account, the connection ran on an anonymous bootstrap.
        assertTrue(activity.backendBootstrap!!.isAnonymous)
        assertEquals(string(R.string.account_chip_anon_trial_title), text(activity, R.id.accountChipEmail))
        assertEquals(string(R.string.connect_button_disconnect), text(activity, R.id.connectSliderLabel))

        // A second tap on the same slider disconnects.
        tapConnect(activity)
        drive { state.phase == IDLE && text(activity, R.id.connectSliderLabel) == string(R.string.connect_button_connect_now) }
    }

    @Test
    fun decliningTheDisclosureOrThePermissionStartsNoConnection() {
        val activity = opened()
        tapConnect(activity)
        // Cancelling the disclosure shows its toast and starts nothing.
        answer(activity, Activity.RESULT_CANCELED)
        assertEquals(string(R.string.disclosure_screen_cancelled_toast), ShadowToast.getTextOfLatestToast())

        storage.saveVpnDisclosureAccepted(true)
        // Now the disclosure is accepted but consent is still needed, so cancelling hits the
        // permission step.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tapConnect(activity)
        answer(activity, Activity.RESULT_CANCELED)
        assertEquals(string(R.string.vpn_permission_not_granted), ShadowToast.getTextOfLatestToast())
        // A second of looper time lets anything posted run before the checks that no session
        // appeared and the phase stayed idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(storage.getSession())
        assertEquals(IDLE, state.phase)
    }

    @Test
    fun anExpiredSessionLeadsToSignInWithTheNoticeAndAReopenedScreenStays() {
        signedIn()
        storage.saveVpnDisclosureAccepted(true)
        val activity = opened()
        // Moving the backend clock 31 days ahead makes the session expired there. The finally
        // block moves it back even if drive throws, so later tests see the normal clock.
        StandIn.backend.advanceClock(Duration.ofDays(31))
        try {
            tapConnect(activity)
            // On an expired session the screen finishes and hands off to sign-in.
            drive { activity.isFinishing }
        } finally {
            StandIn.backend.advanceClock(Duration.ofDays(-31))
        }
        val auth = started(activity)
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        assertTrue(auth.getBooleanExtra(AuthActivity.EXTRA_SESSION_EXPIRED, false))
        assertEquals("SESSION_EXPIRED", state.lastFailure?.classifiedReasonCode)

        // The app-wide state still holds that failure: a screen opened now must not bounce.
        val reopened = opened()
        assertFalse(reopened.isFinishing)
    }

    @Test
    fun aRefusedRegionSwitchesToAnAllowedOneAndConnectsThere() {
        signedIn()
        storage.saveVpnDisclosureAccepted(true)
        // The picker test shows "de" as locked for a new account, so connecting has to switch away
        // from it.
        storage.saveSelectedRegionKey("de")
        val activity = opened()
        tapConnect(activity)
        drive { state.phase == CONNECTED }
        // The switch is saved as the new choice, and the toast names the city it switched to.
        assertEquals("nl", storage.getSelectedRegionKey())
        assertEquals("NL", state.backendProfileRegionCode)
        assertEquals(string(R.string.region_unavailable_switched, "Amsterdam"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun threeCountedFailuresInARowOfferAnotherRegion() {
        signedIn()
        storage.saveVpnDisclosureAccepted(true)
        val activity = opened()
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // Each attempt ends with its own operation ID. The set makes each drive wait for a new
        // failure, not the one already seen.
        val failures = mutableSetOf<String?>()
        repeat(3) {
            // Before each attempt the latest alert is not yet the retry hint.
            assertFalse(texts(latestAlert()).contains(string(R.string.connect_retry_hint_title)))
            tapConnect(activity)
            // The prepare result stays set for all three attempts, and each consent request is
            // answered with OK.
            answer(activity, Activity.RESULT_OK)
            drive { state.phase == FAILED && state.lastCompletedOperationId !in failures }
            failures += state.lastCompletedOperationId
        }
        val offer = latestAlert()
        assertTrue(texts(offer).contains(string(R.string.connect_retry_hint_title)))
        ok(offer)
        // Accepting the offer opens the region sheet with one row for each of the five regions.
        assertEquals(5, ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.regionSheetList).childCount)
    }

    @Test
    fun failuresThatEndAtOnceAreEachCountedTowardTheHint() {
        storage.saveVpnDisclosureAccepted(true)
        val activity = opened()
        // With the backend out of reach the guest gets no trial, so each attempt fails at once.
        val setting = System.getProperty("elrerex.backend.url")
        System.setProperty("elrerex.backend.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            val failures = mutableSetOf<String?>()
            repeat(3) {
                tapConnect(activity)
                drive { state.phase == FAILED && state.lastCompletedOperationId !in failures }
                failures += state.lastCompletedOperationId
            }
        } finally {
            System.setProperty("elrerex.backend.url", setting)
        }
        // Runs what is posted so the hint dialog appears.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(latestAlert()).contains(string(R.string.connect_retry_hint_title)))
    }

    @Test
    fun theHealthBannerShowsWhenTheExitIsInTheSimCountryAndThePortalBannerFollowsTheBus() {
        // The SIM country matches the default Amsterdam exit, which is the case where the health
        // banner should show.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("nl")
        storage.saveVpnDisclosureAccepted(true)
        val activity = opened()
        assertEquals(View.GONE, activity.healthCheckBanner!!.visibility)
        tapConnect(activity)
        drive { state.phase == CONNECTED && activity.healthCheckBanner!!.visibility == View.VISIBLE }

        // The portal banner follows the bus: DETECTED shows it and CLEAR hides it again.
        NetworkChangeEventBus.updateCaptivePortalState(CaptivePortalState.DETECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.captivePortalBanner!!.visibility)
        NetworkChangeEventBus.updateCaptivePortalState(CaptivePortalState.CLEAR)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.captivePortalBanner!!.visibility)
    }

    @Test
    fun theRegionPickerPutsLockedRegionsLastSavesTheChoiceAndSwitchesALiveTunnel() {
        signedIn()
        storage.saveVpnDisclosureAccepted(true)
        val activity = opened()
        // Opens the picker again on every call and returns the rows of the newest sheet.
        fun rows(): List<View> {
            activity.findViewById<View>(R.id.locationView).performClick()
            val list = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.regionSheetList)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        val picker = rows()
        assertEquals(listOf("Amsterdam", "Stockholm", "Frankfurt", "Helsinki", "Warsaw"), picker.map { it.findViewById<TextView>(R.id.regionRowCity).text.toString() })
        // For this new account only the first two regions have pings. The locked ones come last.
        assertEquals(listOf("38 ms", "45 ms", "Locked", "Locked", "Locked"), picker.map { it.findViewById<TextView>(R.id.regionRowPing).text.toString() })
        picker[2].performClick()
        assertEquals(string(R.string.region_locked_message), ShadowToast.getTextOfLatestToast())
        // Tapping a locked row only shows a toast and saves no choice.
        assertNull(storage.getSelectedRegionKey())

        tapConnect(activity)
        drive { state.phase == CONNECTED }
        assertEquals("NL", state.backendProfileRegionCode)
        // Picking Stockholm while connected saves "se", relabels the location and reconnects the
        // live tunnel to SE.
        rows()[1].performClick()
        assertEquals("se", storage.getSelectedRegionKey())
        assertEquals("\uD83C\uDDF8\uD83C\uDDEA Stockholm", text(activity, R.id.locationView))
        drive { state.phase == CONNECTED && state.backendProfileRegionCode == "SE" }
    }

    @Test
    fun aGuestSignsInFromTheChipThenSyncsAndSignsOutFromTheSheet() {
        val email = "main-${UUID.randomUUID()}@example.test"
        // Registered but not logged in, so the screen opens as a guest.
        runBlocking { api.register(email, PASSWORD, null) }
        val activity = opened()
        activity.findViewById<View>(R.id.accountChip).performClick()
        val form = latestAlert()
        assertTrue(texts(form).contains(string(R.string.account_login_title)))
        // Takes the first two text fields in view order as email and password.
        val (emailField, passwordField) = views(form.window!!.decorView).filterIsInstance<EditText>()
        emailField.setText(email)
        passwordField.setText(PASSWORD)
        ok(form)
        drive { text(activity, R.id.accountChipEmail) == email }
        assertEquals(string(R.string.account_login_success), ShadowToast.getTextOfLatestToast())
        // A new account shows the Free badge.
        assertEquals("Free", text(activity, R.id.accountChipBadge))

        activity.findViewById<View>(R.id.accountChip).performClick()
        // Once signed in, the chip opens the account sheet instead of the login form.
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(email, sheet.findViewById<TextView>(R.id.accountSheetEmail).text.toString())
        sheet.findViewById<View>(R.id.accountSheetSyncRow).performClick()
        drive { ShadowToast.getTextOfLatestToast() == string(R.string.account_sync_success) }

        activity.findViewById<View>(R.id.accountChip).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.accountSheetLogoutRow).performClick()
        drive { activity.isFinishing }
        assertNull(storage.getSession())
        val auth = started(activity)
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        // Signing out clears the session and starts sign-in with CLEAR_TASK, so the back stack is
        // dropped.
        assertTrue(auth.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun theDevicesSheetFromSettingsUnlinksAnotherDeviceButNotThisOne() {
        signedIn()
        // Issues a profile for this installation, which counts as the first device.
        runBlocking { api.issueProfile("VLESS_REALITY") }
        // A raw POST with the same session token but another installation ID links a second device
        // to the account.
        val other = URL(StandIn.baseUrl + "/app/profile/issue").openConnection() as HttpURLConnection
        other.requestMethod = "POST"
        other.doOutput = true
        other.setRequestProperty("Authorization", "Bearer " + storage.getSession()!!.sessionToken)
        other.setRequestProperty("Content-Type", "application/json")
        other.outputStream.use { it.write("""{"installationId":"other-phone","deviceName":"Other phone"}""".toByteArray()) }
        assertEquals(200, other.responseCode)

        // This extra makes the screen open the devices sheet as soon as it starts.
        val activity = opened(Intent(app, MainActivity::class.java).putExtra("elrerex.open_devices", true))
        drive { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        val sheet = latestAlert()
        val labels = items(sheet)
        assertEquals(2, labels.size)
        // The row marked as this device is located by its suffix. With two rows, the other one is
        // at index 1 - mine.
        val mine = labels.indexOfFirst { it.endsWith(string(R.string.devices_sheet_this_device)) }
        tapItem(sheet, mine)
        assertEquals(string(R.string.devices_unlink_current_disabled), ShadowToast.getTextOfLatestToast())
        tapItem(sheet, 1 - mine)
        // Confirms the unlink in the dialog that the tap opened.
        ok(latestAlert())
        drive { ShadowToast.getTextOfLatestToast() == string(R.string.devices_unlink_success) }
        // The sheet is rebuilt with the one device left, and the activity's bootstrap agrees.
        assertEquals(1, items(latestAlert()).size)
        assertEquals(1, activity.backendBootstrap!!.devices.size)
    }

    @Test
    fun exportFromSettingsSaysWhenThereIsNoProfileAndCopiesTheLink() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("elrerex.open_export", true)).setup()
        // With no profile yet, the export request ends at once in a toast.
        assertEquals(string(R.string.export_connection_missing_profile), ShadowToast.getTextOfLatestToast())

        runBlocking { api.issueAnonymousProfile() }
        // After an anonymous profile exists, the same extra delivered through onNewIntent opens
        // the export sheet.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("elrerex.open_export", true))
        val sheet = latestAlert()
        assertEquals(
            listOf(R.string.export_connection_copy_link, R.string.export_connection_share_link, R.string.export_connection_copy_json, R.string.export_connection_share_json).map { string(it) },
            items(sheet),
        )
        tapItem(sheet, 0)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("vless://"))
        assertEquals(string(R.string.export_connection_link_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exclusionsListLaunchableAppsBySearchAndSaveTheChoice() {
        // Registers two launcher activities whose labels differ in case.
        for ((pkg, label) in listOf("org.example.browser" to "Browser", "org.example.apps" to "apps")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    nonLocalizedLabel = label
                    activityInfo = ActivityInfo().apply {
                        packageName = pkg
                        name = "$pkg.Main"
                        applicationInfo = ApplicationInfo().apply { packageName = pkg }
                    }
                },
            )
        }
        val activity = opened()
        menu(activity, R.string.menu_exclusions)
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<LinearLayout>(R.id.exclusionsList)
        val counter = sheet.findViewById<TextView>(R.id.exclusionsCounter)
        fun labels() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.exclusionRowLabel).text.toString() }
        // Sorted ignoring case: "apps" comes before "Browser", although a plain string compare
        // would put "B" first.
        assertEquals(listOf("apps", "Browser"), labels())
        assertEquals(string(R.string.exclusions_counter_none), counter.text.toString())
        // The search is case-insensitive: "BRO" still matches "Browser".
        sheet.findViewById<EditText>(R.id.exclusionsSearchField).setText("BRO")
        assertEquals(listOf("Browser"), labels())
        list.getChildAt(0).performClick()
        assertEquals(string(R.string.exclusions_counter_some, 1), counter.text.toString())
        // Dismissing the sheet saves the choice and warns that it applies on the next connect.
        sheet.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("org.example.browser"), storage.getExcludedPackages())
        assertEquals(string(R.string.exclusions_apply_on_reconnect), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFlingFromTheRightEdgeOrTheMenuOpensTheFeed() {
        val activity = opened()
        val width = activity.resources.displayMetrics.widthPixels.toFloat()
        fun fling(fromX: Float) {
            val t = SystemClock.uptimeMillis()
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300f, 0))
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fromX - width * 0.15f, 305f, 0))
            // Each fling moves left by 40% of the width. For example, with a width of 1000 a start
            // at 950 ends at 550.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, fromX - width * 0.4f, 310f, 0))
        }
        // A fling that starts mid-screen opens nothing. Only one near the right edge opens the
        // feed.
        fling(width * 0.5f)
        assertNull(shadowOf(activity).nextStartedActivity)
        fling(width * 0.95f)
        assertEquals(FeedActivity::class.java.name, started(activity).component!!.className)
        menu(activity, R.string.menu_feed)
        assertEquals(FeedActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun theMenuOpensPlansSettingsAndSupportWithTheDiagnostics() {
        // A crash log written before launch must reach the support screen's app info.
        File(app.filesDir, "elrerex-last-crash.log").writeText("boom at start")
        val activity = opened()
        menu(activity, R.string.menu_plans)
        assertEquals(PlansActivity::class.java.name, started(activity).component!!.className)
        menu(activity, R.string.menu_settings)
        assertEquals(SettingsActivity::class.java.name, started(activity).component!!.className)
        menu(activity, R.string.menu_support)
        val support = started(activity)
        assertEquals(SupportAssistantActivity::class.java.name, support.component!!.className)
        val appInfo = support.getStringExtra("support_app_info")!!
        assertTrue(appInfo, BuildConfig.VERSION_NAME in appInfo && "boom at start" in appInfo)
        // The snapshot reports the idle runtime.
        assertTrue(support.getStringExtra("support_snapshot")!!.contains("status: IDLE"))
    }

    @Test
    fun aFavouriteTileConnectsFirstThenOpensTheAppAndAMissingAppOpensItsWebsite() {
        val telegram = ComponentName("org.telegram.messenger", "org.telegram.messenger.Main")
        // Registers a launcher activity for this package, so the tile finds the app installed.
        shadowOf(app.packageManager).addActivityIfNotPresent(telegram)
        shadowOf(app.packageManager).addIntentFilterForActivity(telegram, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        storage.saveVpnDisclosureAccepted(true)
        val activity = opened()
        val netflix = activity.findViewById<TextView>(R.id.favoriteNetflixView)
        assertEquals("Netflix", netflix.text.toString())
        assertEquals(R.drawable.icon_netflix, shadowOf(netflix.compoundDrawables[1]).createdFromResId)

        activity.findViewById<View>(R.id.favoriteTelegramView).performClick()
        // The tile's app is installed but there is no tunnel, so the tap connects first and opens
        // the app only once connected.
        assertEquals(string(R.string.favorite_connecting_to_open), ShadowToast.getTextOfLatestToast())
        drive { state.phase == CONNECTED && shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(telegram, started(activity).component)

        netflix.performClick()
        // This tile's package is not registered, so the tap toasts and opens the app's website
        // instead.
        assertEquals(string(R.string.favorite_app_not_installed), ShadowToast.getTextOfLatestToast())
        val site = started(activity)
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://www.netflix.com", site.dataString)
    }

    @Test
    fun theAnnouncementCardShowsTheBackendTextAndOpensItsLink() {
        val activity = opened()
        // The card shows the announcement text from the backend, and its button opens the
        // announcement's link.
        assertEquals("New region: Helsinki is now open for Pro plans.", text(activity, R.id.offerTitleView))
        activity.findViewById<View>(R.id.offerCtaView).performClick()
        val link = started(activity)
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://app.appsite.example/en/plans", link.dataString)
    }

    @Test
    fun theCrashReportingPromptIsAskedOnceAndEnablesReporting() {
        opened()
        val prompt = latestAlert()
        assertTrue(texts(prompt).contains(string(R.string.crashlytics_prompt_title)))
        ok(prompt)
        assertTrue(storage.isCrashReportingEnabled())
        opened()
        // The second open asks nothing new, so the latest dialog is still the first prompt.
        assertTrue(latestAlert() === prompt)
    }

    @Test
    fun aDownloadedUpdatePromptsAndTheRestartCompletesIt() {
        val fake = FakeAppUpdateManager(app)
        // One version code above the running build makes an update available. @After restores the
        // real factory.
        fake.setUpdateAvailable(BuildConfig.VERSION_CODE + 1)
        InAppUpdateManager.managerFactory = { fake }
        opened()
        assertTrue(fake.isConfirmationDialogVisible)
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        // After the download completes, idling posts the ready prompt. Accepting it starts the
        // install.
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = latestAlert()
        assertTrue(texts(prompt).contains(string(R.string.in_app_update_ready_message)))
        ok(prompt)
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    private companion object {
        /**
         * Shared by every account the tests register.
         */
        const val PASSWORD = "main-pass-1"
    }
}
