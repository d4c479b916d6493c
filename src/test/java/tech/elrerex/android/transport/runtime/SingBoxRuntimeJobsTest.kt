/*
 * Exercises the Android sing-box runtime end to end under Robolectric. The container's adapter
 * writes a config and records intents, the test hands those intents to AndroidSingBoxVpnService,
 * and the outcome is read back from AndroidVpnRuntimeRegistry. startThroughAdapter, sentIntent,
 * runService and awaitFacts are used in that order: issue a profile and start, pull the recorded
 * intent, build the service from it, then poll the registry until the wanted state appears. The
 * registry, NetworkChangeEventBus and the VPN prepare result are process-wide, so they are reset
 * before each test, and every service built is stopped after it. Later tests cover network events,
 * split-tunnel exclusions, the health probe, libbox bootstrap, and the engines and bridges off
 * this path.
 */
package tech.elrerex.android.transport.runtime

import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.telephony.TelephonyManager
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import libXray.LibXray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import tech.elrerex.android.ElreRexAndroidApp
import tech.elrerex.android.R
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary.CONNECTED
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary.STARTING
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary.STOPPED
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.model.AndroidTransportVariant.VLESS_REALITY
import tech.elrerex.android.transport.model.AndroidTransportVariant.VLESS_WS
import tech.elrerex.android.transport.runtime.health.InternetHealthProbe
import tech.elrerex.android.transport.runtime.health.ProbeResult
import tech.elrerex.android.transport.runtime.network.CaptivePortalState
import tech.elrerex.android.transport.runtime.network.NetworkChangeEvent
import tech.elrerex.android.transport.runtime.network.NetworkChangeEventBus
import tech.elrerex.android.transport.runtime.network.TransportClass
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxConfigBuilder
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxLibboxBootstrap
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxRuntimeAdapter
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxRuntimeStartRequest
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxVpnService
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxVpnServiceContract
import tech.elrerex.android.transport.runtime.singbox.EmbeddedAndroidSingBoxRuntimeEngine
import tech.elrerex.android.transport.runtime.singbox.NoopAndroidSingBoxRuntimeEngine

/**
 * The runtime's jobs as the app joins them: the container's adapter, a profile issued by the backend
 * stand-in, and the VPN service (Robolectric only records the adapter's intents, so the test hands
 * them to the service) running the libbox stand-in, whose self-check reaches the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SingBoxRuntimeJobsTest {
    /**
     * The Robolectric application is cast to the app class to reach its transport and backend
     * containers.
     */
    private val app = RuntimeEnvironment.getApplication() as ElreRexAndroidApp
    /**
     * These are getters, so every use sees the container's current adapter and the current file
     * contents. runtimeLog rereads the whole log and throws if it hasn't been written yet.
     */
    private val adapter get() = app.transportContainer.runtimeAdapter as AndroidSingBoxRuntimeAdapter
    private val runtimeDir get() = File(app.filesDir, "sing-box-runtime")
    private val runtimeLog get() = File(runtimeDir, "last-sing-box-runtime.log").readText()
    /**
     * Each service built is kept here so closeEngines can send it ACTION_STOP.
     */
    private val services = mutableListOf<ServiceController<AndroidSingBoxVpnService>>()

    @Before
    fun resetProcessWideState() {
        ShadowVpnService.setPrepareResult(null) // VPN consent given
        // The registry and event bus outlive a single test, so a state left behind by an earlier
        // test would otherwise leak into this one.
        AndroidVpnRuntimeRegistry.update(AndroidRuntimeFacts(AndroidRuntimeStateSummary.IDLE))
        NetworkChangeEventBus.updateCaptivePortalState(CaptivePortalState.UNKNOWN)
    }

    @After
    fun closeEngines() {
        val stop = AndroidSingBoxVpnServiceContract.intentFor(app, AndroidSingBoxVpnServiceContract.ACTION_STOP)
        // Start id 99 marks the stop. runCatching stops a destroyed service or a failing stop from
        // hiding the test's own result or skipping the services that follow.
        services.forEach { runCatching { it.withIntent(stop).startCommand(0, 99) } }
    }

    /**
     * The profile is issued first so the adapter has a launch config to write. startRuntime
     * returns its facts right away; the service is what moves the runtime on.
     */
    private fun startThroughAdapter(variant: AndroidTransportVariant): AndroidRuntimeFacts = runBlocking {
        app.backendContainer.apiClient.issueAnonymousProfile(variant.name)
        adapter.startRuntime(variant)
    }

    private fun sentIntent(): Intent {
        // Polls up to 400 × 25 ms, about 10 s. nextStartedService removes each recorded intent as
        // it is taken, so an intent is handed out once. The return inside repeat returns from
        // sentIntent itself.
        repeat(400) { shadowOf(app).nextStartedService?.let { return it }; Thread.sleep(25) }
        error("nothing was sent to the service")
    }

    private fun runService(intent: Intent = sentIntent()) =
        Robolectric.buildService(AndroidSingBoxVpnService::class.java, intent).create().startCommand(0, 1).also { services += it }

    /** Runs an adapter call off the main thread and hands the intent it sends to [service]. */
    private fun <T> delivering(service: ServiceController<AndroidSingBoxVpnService>, call: suspend () -> T): T {
        // Runs the call on a pool thread, so this thread can fetch and deliver the call's intent
        // while the call may still be suspended. get waits at most 15 s and throws
        // TimeoutException after that.
        val result = CompletableFuture.supplyAsync { runBlocking { call() } }
        service.withIntent(sentIntent()).startCommand(0, 2)
        return result.get(15, TimeUnit.SECONDS)
    }

    private fun awaitFacts(state: AndroidRuntimeStateSummary): AndroidRuntimeFacts {
        // Polls up to 600 × 25 ms, about 15 s. Each round first idles the main looper so work
        // posted there runs before the registry is read.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            AndroidVpnRuntimeRegistry.current().takeIf { it.runtimeState == state }?.let { return it }
            Thread.sleep(25)
        }
        error("runtime never reached $state: ${AndroidVpnRuntimeRegistry.current()}")
    }

    @Test
    fun tunnelStartsRestartsAndStopsThroughAdapterAndService() {
        // The adapter reports STARTING on its own. CONNECTED only appears after the service has
        // run BoxService and its self-check.
        assertEquals(STARTING, startThroughAdapter(VLESS_REALITY).runtimeState)
        val first = runService()
        assertEquals(VLESS_REALITY, awaitFacts(CONNECTED).activeTransport)

        // The restart's intent goes to the first service. After that service is destroyed,
        // runService takes the next recorded intent and builds a second one.
        assertEquals(STARTING, delivering(first) { adapter.restartRuntime(VLESS_REALITY, false) }.runtimeState)
        first.destroy()
        runService().also { awaitFacts(CONNECTED) }.let { second ->
            val stopped = delivering(second) { adapter.stopRuntime() }
            assertEquals(STOPPED, stopped.runtimeState)
            assertFalse(stopped.serviceRunning)
            assertNull(stopped.rawError)
        }
        assertTrue(runtimeLog.contains("sing-box closed"))
    }

    @Test
    fun startWalksPastATakenSelfCheckPort() {
        startThroughAdapter(VLESS_WS)
        val port = AndroidSingBoxConfigBuilder.readSelfCheckPort(File(runtimeDir, "active-sing-box-config.json").readText())
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).use {
            runService()
            assertEquals(VLESS_WS, awaitFacts(CONNECTED).activeTransport)
        }
        assertTrue(runtimeLog, runtimeLog.contains("accepted after 1 collision(s) starting at $port"))
    }

    @Test
    fun failedStartsArePublishedWithTheirReasonAndDigested() {
        // A non-null prepare intent means consent is still needed, so the start must fail before
        // any config is used.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertEquals("vpn_permission_required", runBlocking { adapter.startRuntime(VLESS_REALITY) }.rawError)
        ShadowVpnService.setPrepareResult(null)
        // Consent is given but no profile has been issued yet, so no launch config exists.
        assertEquals("singbox_launch_config_unavailable", runBlocking { adapter.startRuntime(VLESS_REALITY) }.rawError)

        startThroughAdapter(VLESS_REALITY)
        // Overwrites the written config with one that has no inbounds. BoxService's constructor
        // then throws "decode config: missing inbound self-check-in …", and that message is
        // published as libbox_service_start_failed.
        File(runtimeDir, "active-sing-box-config.json").writeText("""{"inbounds":[],"outbounds":[]}""")
        val service = runService()
        val failed = awaitFacts(STOPPED)
        assertTrue(failed.rawError!!, failed.rawError!!.startsWith("libbox_service_start_failed: decode config"))
        service.destroy()
        // The failed facts must stay published after the service is destroyed, not be replaced by
        // a later state.
        assertEquals(failed, AndroidVpnRuntimeRegistry.current())
        val digest = runBlocking { adapter.describeFailedStart() }!!
        // The digest must say the runtime never started and repeat the missing-inbound reason from
        // the log.
        assertTrue(digest, digest.startsWith("never_started: ") && digest.contains("missing inbound self-check-in"))
    }

    @Test
    fun waitingForNetworkSwapsTheNotification() {
        // The waiting signal is sent before any service exists. The first foreground notification
        // the service posts is expected to carry the waiting text.
        adapter.signalNetworkWaiting()
        val service = runService()
        val text = shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT)
        assertEquals(app.getString(R.string.connection_waiting_for_network), text.toString())
    }

    @Test
    fun defaultNetworkChangesBecomeEventsAndCaptivePortalState() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        fun capabilities(transport: Int, capability: Int) = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(capability)
        }
        // Sets Wi-Fi with validation before the start, so the service's network monitor begins
        // from WIFI and the captive-portal state reads CLEAR.
        shadowOf(cm).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        startThroughAdapter(VLESS_REALITY)
        runService()
        awaitFacts(CONNECTED)
        assertEquals(CaptivePortalState.CLEAR, NetworkChangeEventBus.captivePortalState.value)

        val events = CopyOnWriteArrayList<NetworkChangeEvent>()
        // With Dispatchers.Unconfined the collector subscribes at once on this thread. It is
        // therefore in place before the callbacks below fire, and the initial WIFI state is not
        // among the events.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { NetworkChangeEventBus.events.collect { events += it } }
        val captive = capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        shadowOf(cm).setNetworkCapabilities(network, captive)
        // Only the shadow's capabilities are changed, so each registered callback is invoked by
        // hand.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, captive) }
        // Advances the main looper 800 ms, so delayed work runs before the captive-portal state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(CaptivePortalState.DETECTED, NetworkChangeEventBus.captivePortalState.value)
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        collector.cancel()
        // Exactly two events, in this order: the switch from Wi-Fi to cellular, then the loss of
        // availability.
        assertEquals(
            listOf(
                NetworkChangeEvent.TransportClassChanged(TransportClass.WIFI, TransportClass.CELLULAR),
                NetworkChangeEvent.NetworkAvailabilityChanged(false),
            ),
            events,
        )
        // Losing the network resets the captive-portal state from DETECTED to UNKNOWN.
        assertEquals(CaptivePortalState.UNKNOWN, NetworkChangeEventBus.captivePortalState.value)
    }

    @Test
    fun openTunAppliesTheStoredSplitTunnelExclusions() {
        // Stores the app's own package together with one other package.
        BackendStorage(app).saveExcludedPackages(setOf(app.packageName, "com.example.bank"))
        startThroughAdapter(VLESS_REALITY)
        val service = runService()
        awaitFacts(CONNECTED)
        // Answers every TunOptions question with "nothing": no addresses, routes or proxy.
        val options = java.lang.reflect.Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(TunOptions::class.java, RoutePrefixIterator::class.java),
        ) { self, method, _ ->
            when (method.name) {
                "getMTU" -> 1400
                "getAutoRoute", "isHTTPProxyEnabled", "hasNext" -> false
                else -> self
            }
        } as TunOptions
        // Robolectric's Builder has no package manager and no tun, so each exclusion is tried and logged, then establish fails.
        assertThrows(IllegalStateException::class.java) { service.get().openTun(options) }
        // The log must show both stored entries. It must also show exactly one operator exclusion,
        // and that one names com.example.bank, so the app's own package is not logged as an
        // operator exclusion.
        val operatorExclusions = runtimeLog.lines().filter { it.startsWith("disallowedApplication (operator)") }
        assertTrue(runtimeLog.contains("split-tunnel exclusions size=2"))
        assertEquals(1, operatorExclusions.size)
        assertTrue(operatorExclusions.single().contains("com.example.bank"))
    }

    @Test
    fun healthProbeComparesTheTraceLocationWithTheSimCountry() = runBlocking {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val probe = InternetHealthProbe(app)
        telephony.setSimCountryIso("nl")
        assertEquals("NL", (probe.probe() as ProbeResult.Failed).exitLoc)
        telephony.setSimCountryIso("de")
        assertEquals(ProbeResult.Healthy, probe.probe())
        telephony.setSimCountryIso("")
        assertEquals(ProbeResult.Unknown("no_sim_country"), probe.probe())
    }

    @Test
    fun libboxBootstrapPreparesItsDirectories() {
        val environment = AndroidSingBoxLibboxBootstrap.initialize(app)
        listOf(environment.basePath, environment.workingPath, environment.tempPath).forEach { assertTrue(it, File(it).isDirectory) }
    }

    @Test
    fun dormantEnginesRunToTheirResult() {
        // An empty cache file opened read-only gives the request a file descriptor.
        val tun = ParcelFileDescriptor.open(File(app.cacheDir, "tun").apply { createNewFile() }, ParcelFileDescriptor.MODE_READ_ONLY)
        val config = """{"inbounds":[{"protocol":"http","port":8080}],"outbounds":[{"tag":"proxy"}]}"""
        val request = AndroidTunnelEngineStartRequest(tun, VLESS_REALITY, config)
        val xray = LibXrayAndroidTunnelEngine(app) { true }
        // The geo data comes from the app's own assets.
        val started = xray.start(request)
        assertTrue(started.error, started.success)
        listOf("geosite.dat", "geoip.dat").forEach { assertTrue(it, File(app.filesDir, "xray-runtime/dat/$it").isFile) }
        // The result reports port 39081, not the 8080 named in the config's http inbound.
        assertEquals(39081, started.proxyRuntime!!.httpPort)
        xray.stop()
        assertFalse(LibXray.getXrayState())
        // Once stopped, the same engine can start again. A config with no outbounds fails that
        // start with this reason.
        assertEquals(
            "runtime_outbound_self_check_failed: config has no outbounds",
            xray.start(request.copy(clientConfigJson = """{"inbounds":[{"protocol":"http"}]}""")).error,
        )

        val bridgeRequest = AndroidVpnBridgeStartRequest(3, started.proxyRuntime!!)
        val hev = NativeHevAndroidVpnBridge(app).start(bridgeRequest)
        // Both bridges are expected not to start here. The native bridge gives up route ownership
        // and prefixes its reason with android_vpn_bridge_start_failed; the no-op bridge reports
        // itself disabled.
        assertFalse(hev.shouldTreatAsRouteOwner)
        assertTrue(hev.reason!!.startsWith("android_vpn_bridge_start_failed: "))
        assertEquals("android_vpn_bridge_disabled_pending_native_fix", NoopAndroidVpnBridge().start(bridgeRequest).reason)
        val singBoxRequest = AndroidSingBoxRuntimeStartRequest(VLESS_REALITY, "{}")
        val embedded = EmbeddedAndroidSingBoxRuntimeEngine(app).start(singBoxRequest)
        assertFalse(embedded.ok)
        // With nothing under sing-box-runtime/bin the embedded engine reports the runtime missing.
        // The next line makes it report "not wired" instead.
        assertTrue(embedded.errorMessage!!.startsWith("singbox_embedded_runtime_missing"))
        // What the extractor copies from a flat library asset is found, though not launched.
        File(app.filesDir, "sing-box-runtime/bin/libsing-box.so").writeText("elf")
        assertTrue(EmbeddedAndroidSingBoxRuntimeEngine(app).start(singBoxRequest).errorMessage!!.startsWith("singbox_embedded_runtime_library_not_wired"))
        assertEquals("singbox_runtime_not_implemented_yet", NoopAndroidSingBoxRuntimeEngine().start(singBoxRequest).errorMessage)
        // The no-op engine and the no-op adapter each report a fixed result: an error message for
        // the engine and STOPPED for the adapter.
        assertEquals(STOPPED, runBlocking { NoopAndroidRuntimeAdapter().stopRuntime() }.runtimeState)
    }
}
