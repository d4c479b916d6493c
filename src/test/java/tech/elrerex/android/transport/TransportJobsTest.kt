package tech.elrerex.android.transport

import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import tech.elrerex.android.ElreRexAndroidApp
import tech.elrerex.android.backend.login
import tech.elrerex.android.backend.register
import tech.elrerex.android.testing.StandIn
import tech.elrerex.android.transport.controller.AndroidTransportController
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.AndroidTransportVariant.VLESS_REALITY
import tech.elrerex.android.transport.model.AndroidTransportVariant.VLESS_WS
import tech.elrerex.android.transport.model.TransportPhase.CONNECTED
import tech.elrerex.android.transport.model.TransportPhase.FAILED
import tech.elrerex.android.transport.model.TransportPhase.IDLE
import tech.elrerex.android.transport.model.TransportPhase.RETRYING
import tech.elrerex.android.transport.model.TransportTerminalResult
import tech.elrerex.android.transport.orchestrator.DefaultAndroidTransportOrchestrator
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.runtime.AndroidVpnRuntimeRegistry
import tech.elrerex.android.transport.runtime.network.NetworkChangeEvent
import tech.elrerex.android.transport.runtime.network.NetworkChangeEventBus
import tech.elrerex.android.transport.runtime.network.TransportClass
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxVpnService
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxVpnServiceContract
import tech.elrerex.android.transport.state.InMemoryAndroidTransportStateStore

/**
 * The transport jobs as the app joins them: the controller over the container's orchestrator, the
 * real runtime adapter and VPN service (Robolectric only records the start intents, so [drive] hands
 * them to the service) over the libbox stand-in, and a signed-in account on the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TransportJobsTest {
    /**
     * The application object Robolectric created for this run; the container and the backend are
     * both reached through it.
     */
    private val app = RuntimeEnvironment.getApplication() as ElreRexAndroidApp
    /**
     * Read on every use, so the fields and helpers below always see the container the application
     * currently holds.
     */
    private val container get() = app.transportContainer
    /**
     * Lazy, so it is built on first use, which may be in leaveIdle. It shares the container's
     * orchestrator, state store and diagnostics history, so commands given here change the same
     * state that the test asserts on.
     */
    private val controller by lazy { AndroidTransportController(container.orchestrator, container.stateStore, container.diagnosticsHistory) }
    /**
     * A fresh read of the store's current value on every access; the drive predicates and the
     * assertions never work from a stale snapshot.
     */
    private val state: AndroidTransportState get() = container.stateStore.state.value
    /**
     * The controller of the service instance that deliver last built. It stays null until a start
     * intent is handed over, which is what the permission test relies on.
     */
    private var service: ServiceController<AndroidSingBoxVpnService>? = null
    /**
     * Incremented on each startCommand, so every delivered start command carries its own id.
     */
    private var startId = 1

    @Before
    fun signIn() {
        // The runtime registry is process-wide, so each test resets it to IDLE before a previous
        // test's facts can leak in.
        AndroidVpnRuntimeRegistry.update(AndroidRuntimeFacts(AndroidRuntimeStateSummary.IDLE))
        ShadowVpnService.setPrepareResult(null) // the user has granted VPN consent
        val email = "transport-${UUID.randomUUID()}@example.test"
        // The API client's calls are run blocking, so the account is registered and signed in
        // before any test body starts.
        runBlocking {
            app.backendContainer.apiClient.register(email, "transport-pass-1", null)
            app.backendContainer.apiClient.login(email, "transport-pass-1")
        }
    }

    @After
    fun leaveIdle() {
        // Orchestrators of earlier tests stay subscribed to the process-wide network events, so
        // each test leaves its session stopped.
        if (state.phase != IDLE) {
            // Disconnect only when the session is not already IDLE; drive then delivers the stop
            // intent and waits for the session to settle.
            controller.disconnect()
            drive { it.phase == IDLE }
        }
    }

    /** Hands recorded intents to the service (unless [serviceUp] is false) and runs the main looper until [done] holds. */
    private fun drive(timeoutMs: Long = 30_000, serviceUp: Boolean = true, done: (AndroidTransportState) -> Boolean) {
        // A wall-clock deadline, so a state that never arrives fails the test with the diagnostics
        // message instead of hanging.
        val end = System.currentTimeMillis() + timeoutMs
        // The predicate is checked before each pump, so a state that already holds returns at
        // once, after a final idle.
        while (!done(state)) {
            check(System.currentTimeMillis() < end) { "not reached: ${controller.diagnostics()}" }
            // At most one recorded start intent is popped per pass. With serviceUp false the
            // intents stay queued and the service never runs.
            if (serviceUp) shadowOf(app).nextStartedService?.let(::deliver)
            // Advances the paused main looper by 50 ms so that posted and delayed main-thread work
            // runs. The real sleep below gives the background coroutines time to move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(15)
        }
        // Runs whatever is still due on the main looper, so callbacks posted just before the
        // predicate held have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun deliver(intent: Intent) {
        // An existing controller is reused only while its service has not stopped itself.
        val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
        // With no live service, the old controller (if there is one) is destroyed and a new
        // service is created and started with this intent. This mirrors the system bringing up a
        // fresh instance after a stopSelf.
        if (running == null) {
            service?.destroy()
            service = Robolectric.buildService(AndroidSingBoxVpnService::class.java, intent).create().also { it.startCommand(0, startId++) }
        } else {
            // A running service gets the intent as one more start command on the same instance, so
            // stop and restart requests reach the live runtime.
            running.withIntent(intent).startCommand(0, startId++)
        }
    }

    private fun connected() {
        // Every test that needs a live tunnel begins here; it blocks until the phase is CONNECTED,
        // delivering the start intent along the way.
        controller.connect()
        drive { it.phase == CONNECTED }
    }

    @Test
    fun connectRunsTheTunnelReportsItAndDisconnectStopsIt() {
        connected()
        // A plain first connect uses the REALITY variant.
        assertEquals(VLESS_REALITY, state.currentTransport)
        assertEquals(AndroidRuntimeStateSummary.CONNECTED, AndroidVpnRuntimeRegistry.current().runtimeState)
        assertEquals("CONNECTED", controller.presentationState.value.title)
        assertEquals("CONNECTED", controller.diagnostics().phase)
        assertEquals("CONNECTED", controller.diagnosticsHistory().last().phase)
        assertTrue(controller.supportSummary().body.contains("selectedTransport: VLESS_REALITY"))
        // The connect leaves a completed operation id, and the later backend upload is matched on
        // it.
        val operationId = state.lastCompletedOperationId!!
        val marker = UUID.randomUUID().toString()
        controller.recordPreConnectEvent("vpn_permission_prompt_shown", marker)
        // Uploads happen in the background, so the test drives until the backend has both the
        // marked pre-connect event and a connect_success event carrying this connect's operation
        // id.
        drive { StandIn.backend.diagnosticEvents().let { events -> events.any { marker in it } && events.any { "connect_success" in it && operationId in it } } }

        controller.disconnect()
        drive { it.phase == IDLE }
        assertEquals(TransportTerminalResult.DISCONNECTED, state.lastTerminalResult)
        assertEquals(AndroidRuntimeStateSummary.STOPPED, AndroidVpnRuntimeRegistry.current().runtimeState)
        // After a disconnect, the presentation returns to its ready text.
        assertEquals("Ready to connect", controller.presentationState.value.detail)
    }

    @Test
    fun missingVpnPermissionFailsTheConnectBeforeTheTunnel() {
        // A non-null prepare result means VPN consent is missing.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertNotNull(controller.prepareVpnPermissionIntent())
        controller.connect()
        // The connect fails in preflight, before any start intent is recorded.
        drive { it.phase == FAILED }
        assertEquals("PREFLIGHT_FAILED", state.lastFailure?.classifiedReasonCode)
        assertEquals("FAILED", controller.presentationState.value.title)
        // Still null because drive never found a start intent to deliver.
        assertEquals(null, service)
        // A runtime-connected report that arrives after the failure must not revive the session;
        // the state keeps FAILED and records why the event was ignored.
        controller.markRuntimeConnected()
        assertEquals(FAILED, state.phase)
        assertEquals("stale_or_invalid_runtime_connected", state.lastIgnoredTransportEvent)
    }

    @Test
    fun runtimeLossFailsTheSessionAndTheReconnectFallsBackToWebSocket() {
        connected()
        // A loss report that carries another supervision session id is ignored, and the phase
        // stays CONNECTED.
        controller.reportRuntimeLostAfterConnected("tun closed", supervisionSessionId = "an-older-session")
        assertEquals(CONNECTED, state.phase)
        // Only a report that carries the current session id is classified as a loss after connect.
        controller.reportRuntimeLostAfterConnected("tun closed", state.supervisionSessionId)
        assertEquals("RUNTIME_LOST_AFTER_CONNECTED", state.lastFailure?.classifiedReasonCode)

        // Per the reconnect policy, a runtime loss leads to transport fallback, so the reconnect
        // moves from REALITY to WebSocket. The switch and the fallback reason are both recorded in
        // the state.
        controller.reconnect()
        drive { it.phase == CONNECTED }
        assertEquals(VLESS_WS, state.currentTransport)
        assertEquals(VLESS_WS, AndroidVpnRuntimeRegistry.current().activeTransport)
        assertEquals("VLESS_REALITY -> VLESS_WS", state.lastTransportSwitch)
        assertEquals("transport_fallback:vless_reality->vless_ws:runtime_lost_after_connected", state.lastTransportFallbackReason)
    }

    @Test
    fun aConnectThatTimesOutIsRetriedOnceAndItsReconnectFallsBackToWebSocket() {
        controller.connect()
        // With serviceUp false the runtime never starts, so the attempt runs into its start
        // timeout. The larger deadline leaves room for the timeout and its one recovery restart.
        drive(90_000, serviceUp = false) { it.phase == FAILED }
        assertEquals("TIMEOUT", state.lastFailure?.classifiedReasonCode)
        assertEquals(1, state.lifecycleEvents.count { it.name == "runtime_connect_recovery_runtime_restart_requested" })
        // Drains the start intents queued by the failed attempt, so the next drive delivers only
        // the reconnect's own intent.
        while (shadowOf(app).nextStartedService != null) Unit // the service never came up

        controller.reconnect()
        drive { it.phase == CONNECTED }
        assertEquals(VLESS_WS, state.currentTransport)
        // The timeout penalises the REALITY candidate, so the reconnect selects WebSocket and the
        // penalty list holds that candidate's id.
        assertEquals(listOf("android-global:default-path:vless_reality"), state.timeoutPenaltyCandidateIds)
    }

    @Test
    fun networkLossParksTheSessionAndNetworkReturnOrASwitchReconnects() {
        connected()
        // A cumulative count of reconnect_requested events, so each wait below expects exactly one
        // more reconnect than before.
        fun reconnects() = state.lifecycleEvents.count { it.name == "reconnect_requested" }
        // Losing the network parks the session in RETRYING with a waiting_for_network trigger
        // instead of failing it.
        NetworkChangeEventBus.emit(NetworkChangeEvent.NetworkAvailabilityChanged(false))
        drive { it.phase == RETRYING && it.lastReconnectTrigger == "waiting_for_network" }
        NetworkChangeEventBus.emit(NetworkChangeEvent.NetworkAvailabilityChanged(true))
        drive { it.phase == CONNECTED && reconnects() == 1 }
        assertEquals("network_changed", state.lastReconnectTrigger)
        // A change of transport class with the network still up also triggers a reconnect.
        NetworkChangeEventBus.emit(NetworkChangeEvent.TransportClassChanged(TransportClass.WIFI, TransportClass.CELLULAR))
        drive { it.phase == CONNECTED && reconnects() == 2 }

        // A logout cancels the session: it ends IDLE with CANCELLED as both the terminal result
        // and the failure code.
        controller.logoutCancel()
        drive { it.phase == IDLE }
        assertEquals(TransportTerminalResult.CANCELLED, state.lastTerminalResult)
        assertEquals("CANCELLED", state.lastFailure?.classifiedReasonCode)
    }

    @Test
    fun reconcileFailsAStoppedSessionAndAdoptsALiveRuntime() {
        connected()
        // Sends a stop command straight to the running service, bypassing the controller, so the
        // runtime stops without the orchestrator having asked for it.
        service!!.withIntent(AndroidSingBoxVpnServiceContract.intentFor(app, AndroidSingBoxVpnServiceContract.ACTION_STOP)).startCommand(0, startId++)
        // Re-reading the runtime facts reconciles the state with the stopped runtime and fails the
        // session as a loss after connect.
        controller.refreshRuntimeFacts()
        drive { it.phase == FAILED }
        assertEquals("RUNTIME_LOST_AFTER_CONNECTED", state.lastFailure?.classifiedReasonCode)

        // Starts the runtime through the adapter alone; drive then delivers its intent until the
        // registry reports CONNECTED while the session is still FAILED.
        runBlocking { container.runtimeAdapter.startRuntime(VLESS_REALITY) }
        drive { AndroidVpnRuntimeRegistry.current().runtimeState == AndroidRuntimeStateSummary.CONNECTED }
        // On foregrounding, the orchestrator adopts the live runtime and returns to CONNECTED,
        // recording the recovery event.
        controller.onAppForegrounded()
        drive { it.phase == CONNECTED }
        assertTrue(state.lifecycleEvents.any { it.name == "runtime_connected_recovered_app_foregrounded" })
    }

    @Test
    fun switchRegionConnectsThereOnTheChosenTransportAndARefusedRegionFails() {
        // The ws_only preference narrows the candidates to WebSocket, so the region switch
        // connects on VLESS_WS.
        app.backendContainer.storage.saveTransportPreference("ws_only")
        controller.switchRegion("SE")
        drive { it.phase == CONNECTED }
        assertEquals(VLESS_WS, state.currentTransport)
        assertEquals("SE", state.backendProfileRegionCode)

        // The test expects the backend to refuse DE. The switch then fails as REGION_UNAVAILABLE,
        // and the runtime left from SE is stopped.
        controller.switchRegion("DE")
        drive { it.phase == FAILED }
        assertEquals("REGION_UNAVAILABLE", state.lastFailure?.classifiedReasonCode)
        assertEquals(AndroidRuntimeStateSummary.STOPPED, AndroidVpnRuntimeRegistry.current().runtimeState)
    }

    @Test
    fun staleOperationWatchdogFailsAnAttemptThatNeverResolves() {
        val store = InMemoryAndroidTransportStateStore()
        // A separate store and orchestrator with a short watchdog timeout. The controller and the
        // container's session are left untouched, while the adapter, diagnostics and profile
        // gateway are still shared.
        val orchestrator = DefaultAndroidTransportOrchestrator(
            store, container.runtimeAdapter, container.diagnosticsBuilder, container.diagnosticsHistory,
            app.backendContainer.profileGateway, staleOperationTimeoutMs = 1_500,
        )
        // The service is never started, so the runtime stays STARTING until the watchdog fires.
        thread { runBlocking { orchestrator.connect() } }.join(15_000)
        // Polls for up to 100 × 50 ms, about five seconds, for the watchdog to fail the attempt.
        repeat(100) { if (store.state.value.phase != FAILED) Thread.sleep(50) }
        assertEquals(FAILED, store.state.value.phase)
        // The watchdog keeps its own raw message but classifies the failure as a tunnel start
        // failure.
        assertEquals("stale_operation_watchdog", store.state.value.lastFailure?.rawMessage)
        assertEquals("TUNNEL_START_FAILED", store.state.value.lastFailure?.classifiedReasonCode)
    }

    @Test
    fun aRefusedRegionStaysTheFailureOnceTheWatchdogsTimeHasPassed() {
        val store = InMemoryAndroidTransportStateStore()
        val orchestrator = DefaultAndroidTransportOrchestrator(
            store, container.runtimeAdapter, container.diagnosticsBuilder, container.diagnosticsHistory,
            app.backendContainer.profileGateway, staleOperationTimeoutMs = 1_000,
        )
        // This connect fails at once with the region refusal, before the 1 s watchdog would fire.
        runBlocking { orchestrator.connect("DE") }
        // Waits past the watchdog timeout to show that it does not overwrite a failure that has
        // already been recorded.
        Thread.sleep(2_000)
        assertEquals(FAILED, store.state.value.phase)
        assertEquals("REGION_UNAVAILABLE", store.state.value.lastFailure?.classifiedReasonCode)
    }
}
