/*
 * Runs the sing-box engine (libbox) as an Android VPN service and serves as the platform side that
 * libbox calls back into. onStartCommand hands start and restart intents to startRuntime on a
 * worker thread. startRuntime reads the config file, takes wake and Wi-Fi locks, starts a
 * default-network monitor and brings the engine up while walking self-check ports; libbox then
 * calls openTun, autoDetectInterfaceControl, getInterfaces and the interface-monitor methods.
 * After the start, a background self-check probes through the engine's local proxy, then either
 * publishes CONNECTED or stops the runtime through AndroidVpnRuntimeRegistry. The start,
 * self-check and stop threads share a generation counter, a stop counter and the startInFlight
 * flag, which let stale starts and checks drop their results.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log

import androidx.core.app.NotificationCompat

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.Proxy
import java.net.URL
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

import tech.elrerex.android.MainActivity
import tech.elrerex.android.R
import tech.elrerex.android.backend.BackendConfig
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.runtime.AndroidVpnPermissionState
import tech.elrerex.android.transport.runtime.AndroidVpnRuntimeRegistry
import tech.elrerex.android.transport.runtime.network.CaptivePortalState
import tech.elrerex.android.transport.runtime.network.NetworkChangeEvent
import tech.elrerex.android.transport.runtime.network.NetworkChangeEventBus
import tech.elrerex.android.transport.runtime.network.TransportClass

/**
 * Extends VpnService for the tun plumbing and implements PlatformInterface so libbox can ask
 * Android for a tun, socket protection, interface lists, Wi-Fi state, certificates and
 * notifications. The running engine and the tun descriptor live in the two handles below, and
 * every close path goes through them.
 */
class AndroidSingBoxVpnService : VpnService(), PlatformInterface {
    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "elrerex_singbox_vpn"
        /**
         * Two distinct IDs, so a notification posted by libbox through sendNotification never
         * replaces the foreground status notification, which uses NOTIFICATION_ID.
         */
        private const val NOTIFICATION_ID = 3101
        private const val LIBBOX_NOTIFICATION_ID = 3102
        /**
         * Used by scheduleNetworkStateRefresh for capability and link-property callbacks. Each new
         * callback cancels and re-posts the refresh, so a burst of them collapses into one refresh
         * 750 ms after the last.
         */
        private const val NETWORK_CALLBACK_DEBOUNCE_MS = 750L
        /**
         * Upper bound applied both to the tun MTU in resolveEffectiveTunMtu and to every interface
         * MTU reported in getInterfaces, whatever the transport. For example, a configured 9000
         * becomes 1400 while 1280 stays 1280.
         */
        private const val WIFI_TUN_MTU_CEILING = 1400
        /**
         * Only the starting value of selfCheckPort. The walk replaces it with the accepted
         * candidate, and the seed for that walk is read from the config rather than from this
         * constant.
         */
        private const val SELF_CHECK_MIXED_PORT = 39081
        /**
         * Per-probe socket timeouts. runSelfCheck picks the MOBILE values when the default network
         * is cellular and multiplies whichever it picks by its timeoutMultiplier argument.
         */
        private const val SELF_CHECK_CONNECT_TIMEOUT_MS = 1500
        private const val SELF_CHECK_CONNECT_TIMEOUT_MOBILE_MS = 2500
        private const val SELF_CHECK_READ_TIMEOUT_MS = 2500
        private const val SELF_CHECK_READ_TIMEOUT_MOBILE_MS = 4500
        /**
         * Pause in runSelfCheckAsync between a soft failure and the delayed verification. The
         * longer value applies when the default network is cellular at the moment of the pause.
         */
        private const val SELF_CHECK_SOFT_RETRY_DELAY_MS = 750L
        private const val SELF_CHECK_SOFT_RETRY_DELAY_MOBILE_MS = 1500L
        /**
         * Scale for the last attempt. On Wi-Fi the final probe gets 3000 ms connect, 5000 ms read
         * and a race budget of 8300 ms; on cellular it gets 5000, 9000 and 14300 ms.
         */
        private const val SELF_CHECK_FINAL_TIMEOUT_MULTIPLIER = 2
        // libbox refuses to start when the config's self-check inbound port is
        // already bound. Rather than fail the whole attempt, the start walks a
        // candidate order of ports, bounded by this time budget.
        private const val SELF_CHECK_PORT_WALK_BUDGET_MS = 6_000L
        /**
         * Within this window, shouldSuppressRuntimeLog drops an identical repeat of one of the
         * noisy network-event lines.
         */
        private const val RUNTIME_LOG_DEDUP_WINDOW_MS = 1_500L
        /**
         * Fixed marker stored when there is no default network. pushCurrentDefaultInterface
         * compares against it so libbox hears "no interface" once, until a network appears again.
         */
        private const val DEFAULT_INTERFACE_NONE_SIGNATURE = "none#-1"
        // Probed in parallel through the tunnel; any single success passes the self-check.
        // A configured local backend (BackendConfig.localBaseUrl) answers them instead.
        internal val SELF_CHECK_URLS = listOf(
            "https://connectivitycheck.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
        ).map { url -> BackendConfig.localBaseUrl?.let { "$it/generate_204" } ?: url }
    }

    /**
     * Last written log line and its wall-clock time, read and replaced by
     * shouldSuppressRuntimeLog. appendRuntimeLog runs on the start thread, the self-check thread,
     * the main-looper refresh and libbox callbacks.
     */
    @Volatile
    private var lastRuntimeLogMessage: String? = null
    @Volatile
    private var lastRuntimeLogAtEpochMs: Long = 0L

    /**
     * Holds the running libbox BoxService. isPresent on it is the liveness test used by onDestroy,
     * the soft-failure check and the self-check guards, and take is how every close path gets the
     * engine out.
     */
    private val serviceHandle = SingleOwnerHandle<BoxService>()
    /**
     * Holds the descriptor created by openTun. It is closed by closeLiveRuntime, by stopRuntime,
     * and by a later openTun once its replacement exists.
     */
    private val tunHandle = SingleOwnerHandle<ParcelFileDescriptorHolder>()
    /**
     * Incremented by every startRuntime and every stopRuntime. A start or a self-check compares
     * the value it captured with the current one, so any later start or stop makes its outcome
     * stale. For example, a start takes 5, a stop makes it 6, and the start then discards its
     * engine.
     */
    private val runtimeGeneration = AtomicInteger(0)
    /**
     * True from the generation bump in startRuntime until libbox has started or failed.
     * stopRuntime reports it as stopRequestedDuringStart, and onDestroy uses it to decide whether
     * a stop is needed.
     */
    private val startInFlight = AtomicBoolean(false)
    // Counts stopRuntime calls, so a start still waiting for an earlier one to finish sees a stop
    // that came after it was asked for.
    private val stopCount = AtomicInteger(0)

    /**
     * Network refreshes are posted to the main looper, so they run one at a time there, whichever
     * thread delivered the ConnectivityManager callback.
     */
    private val networkMonitorHandler = Handler(Looper.getMainLooper())
    /**
     * A single shared instance, so removeCallbacks in scheduleNetworkStateRefresh and
     * stopDefaultNetworkMonitor can cancel a pending refresh. It reads the listener field when it
     * runs, so it reports nothing after libbox closed its monitor.
     */
    private val networkRefreshRunnable = Runnable {
        pushCurrentDefaultInterface(interfaceUpdateListener)
    }
    /**
     * Non-null while the default-network callback is registered. startDefaultNetworkMonitor
     * returns early when it is set, so restarts do not register a second callback.
     */
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Null until a start supplies a path. While it is null, appendRuntimeLog writes nothing at
     * all.
     */
    private var runtimeLogFilePath: String? = null
    /**
     * The listener libbox passed to startDefaultInterfaceMonitor. It is cleared only when that
     * same listener is closed.
     */
    private var interfaceUpdateListener: InterfaceUpdateListener? = null
    /**
     * Last name#index pushed to libbox, or the none marker. An unchanged signature skips
     * updateDefaultInterface and only re-syncs the underlying networks.
     */
    @Volatile
    private var lastDefaultInterfaceSignature: String? = null
    /**
     * Network.toString() of the last network given to setUnderlyingNetworks, or "none". It is
     * stored only after the call succeeds, so a failed call is tried again on the next refresh.
     */
    @Volatile
    private var lastUnderlyingNetworksSignature: String? = null
    /**
     * Previous transport class and availability; null means nothing has been seen yet, so the
     * first value is logged and no change event is emitted. stopDefaultNetworkMonitor sets both
     * back to null.
     */
    @Volatile
    private var lastTransportClass: TransportClass? = null
    @Volatile
    private var lastNetworkAvailable: Boolean? = null
    /**
     * Reset to false at each start and set by markTunnelVerified. This flag is how CONNECTED gets
     * published at most once per runtime.
     */
    @Volatile
    private var tunnelVerifiedForRuntime: Boolean = false
    // Stamped at the top of startRuntime, before the libbox service begins. Read by the
    // failed-verification path in runSelfCheckAsync.
    @Volatile
    private var lastRuntimeStartedAtElapsedMs: Long = 0L
    // Timestamp of the most recent libbox engine line that shows an outbound being dialled.
    @Volatile
    private var lastOutboundDialAtElapsedMs: Long = 0L
    // Keep the CPU and the Wi-Fi radio awake while the tunnel runs. Acquired in
    // startRuntime, released in stopRuntime.
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    // Port the engine's self-check inbound actually bound; updated to the accepted
    // candidate when the port walk succeeds.
    private var selfCheckPort: Int = SELF_CHECK_MIXED_PORT

    /**
     * Delegates to VpnService's own onBind, which answers the system's VPN bind action.
     */
    override fun onBind(intent: Intent): IBinder? = super.onBind(intent)

    /**
     * Dispatches the contract actions and returns START_REDELIVER_INTENT on every path. If the
     * process is killed, the system redelivers the last intent, and for a start that brings the
     * config path and log path back with it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A redelivery without an intent does nothing, and the runtime state is left as it is.
        if (intent == null) {
            return START_REDELIVER_INTENT
        }
        when (intent.action) {
            AndroidSingBoxVpnServiceContract.ACTION_START,
            AndroidSingBoxVpnServiceContract.ACTION_RESTART -> {
                // startForeground runs on the calling thread before the worker is spawned, so the
                // service is already in the foreground while the engine loads.
                val startNotification = buildNotification(getString(R.string.connection_connecting))
                startForeground(NOTIFICATION_ID, startNotification)
                val configPath = intent.getStringExtra(AndroidSingBoxVpnServiceContract.EXTRA_CONFIG_PATH)
                // An unknown or missing transport name becomes null rather than failing the start;
                // every later step accepts a null variant.
                val transportVariant = intent.getStringExtra(AndroidSingBoxVpnServiceContract.EXTRA_TRANSPORT)?.let {
                    runCatching { AndroidTransportVariant.valueOf(it) }.getOrNull()
                }
                val runtimeLogPath = intent.getStringExtra(AndroidSingBoxVpnServiceContract.EXTRA_RUNTIME_LOG_PATH)
                // Set on restarts caused by a network change; a missing extra means false.
                val networkChangedRestart = intent.getBooleanExtra(
                    AndroidSingBoxVpnServiceContract.EXTRA_NETWORK_CHANGED_RESTART,
                    false,
                )
                // Captured on the calling thread before the worker exists. A stop that lands while
                // the worker waits for the startRuntime lock then shows up as a changed count, and
                // the start is dropped.
                val stopsAtRequest = stopCount.get()
                // startRuntime runs off the main thread because it is synchronized and blocks on
                // the file read, the engine start and the port walk.
                thread(name = "nimbus-libbox-start") {
                    startRuntime(configPath, transportVariant, runtimeLogPath, networkChangedRestart, stopsAtRequest)
                }
            }
            // Only swaps the foreground notification text; the engine, the tun and the locks are
            // not touched.
            AndroidSingBoxVpnServiceContract.ACTION_NETWORK_WAITING -> {
                val waitingNotification = buildNotification(getString(R.string.connection_waiting_for_network))
                startForeground(NOTIFICATION_ID, waitingNotification)
            }
            AndroidSingBoxVpnServiceContract.ACTION_STOP -> {
                stopRuntime()
            }
            else -> {
                // Unrecognised actions are ignored.
                return START_REDELIVER_INTENT
            }
        }
        return START_REDELIVER_INTENT
    }

    /**
     * Each lock is created only when it is missing or no longer held, so a restart reuses locks
     * that are still held. The locks are not reference-counted, so one release frees them however
     * many times acquire ran. A failure is logged and the start continues without that lock.
     */
    private fun acquireRuntimeLocks() {
        try {
            val existing = wakeLock
            if (existing == null || !existing.isHeld()) {
                val pm = getSystemService(PowerManager::class.java)
                // acquire is called without a timeout, so the CPU stays awake until
                // releaseRuntimeLocks runs.
                wakeLock = pm?.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "nimbus:vpn-tunnel",
                )?.also {
                    it.setReferenceCounted(false)
                    it.acquire()
                }
                appendRuntimeLog("acquired wake lock: held=${wakeLock?.isHeld() ?: false}")
            }
        } catch (error: Throwable) {
            appendRuntimeLog("wake lock acquire failed: ${error.message ?: error::class.java.simpleName}")
        }
        try {
            val existing = wifiLock
            if (existing == null || !existing.isHeld()) {
                // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio out of power-save while the lock
                // is held.
                val wm = applicationContext.getSystemService(WifiManager::class.java)
                wifiLock = wm?.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "nimbus:vpn-tunnel-wifi",
                )?.also {
                    it.setReferenceCounted(false)
                    it.acquire()
                }
                appendRuntimeLog("acquired wifi lock: held=${wifiLock?.isHeld() ?: false}")
            }
        } catch (error: Throwable) {
            appendRuntimeLog("wifi lock acquire failed: ${error.message ?: error::class.java.simpleName}")
        }
    }

    /**
     * Each lock is released in its own try, so an error on the wake lock does not stop the Wi-Fi
     * lock from being released. Clearing the fields makes the next acquireRuntimeLocks create
     * fresh locks.
     */
    private fun releaseRuntimeLocks() {
        try {
            val existing = wakeLock
            if (existing != null && existing.isHeld()) {
                existing.release()
            }
            wakeLock = null
        } catch (error: Throwable) {
            appendRuntimeLog("wake lock release failed: ${error.message ?: error::class.java.simpleName}")
        }
        try {
            val existing = wifiLock
            if (existing != null && existing.isHeld()) {
                existing.release()
            }
            wifiLock = null
        } catch (error: Throwable) {
            appendRuntimeLog("wifi lock release failed: ${error.message ?: error::class.java.simpleName}")
        }
    }

    override fun onDestroy() {
        // A failed start has already published its reason; only a live runtime or start is stopped.
        if (serviceHandle.isPresent() || startInFlight.get()) stopRuntime()
        super.onDestroy()
    }

    /**
     * The system calls this when VPN consent is withdrawn, for example when another VPN app is
     * prepared. The stop carries no error, so the registry records a plain STOPPED.
     */
    override fun onRevoke() {
        stopRuntime()
        super.onRevoke()
    }

    /**
     * Closes the engine and then the tun, the same order stopRuntime uses, and a failure on one
     * does not skip the other. The network monitor, the locks, the counters and the registry are
     * left alone.
     */
    private fun closeLiveRuntime() {
        serviceHandle.take()?.let { service ->
            try {
                service.close()
            } catch (error: Throwable) {
                appendRuntimeLog("libbox close failed: ${error.message ?: error::class.java.simpleName}")
            }
        }
        tunHandle.take()?.let { holder ->
            try {
                holder.close()
            } catch (error: Throwable) {
                appendRuntimeLog("tun close failed: ${error.message ?: error::class.java.simpleName}")
            }
        }
    }

    // Starts run one at a time, so a restart never takes or closes an engine that an earlier,
    // still running start installs.
    @Synchronized
    private fun startRuntime(
        configPath: String?,
        transportVariant: AndroidTransportVariant?,
        runtimeLogPath: String?,
        // true only on restarts caused by a network change; suppresses the
        // soft-retry cycle in runSelfCheckAsync.
        networkChangedRestart: Boolean = false,
        stopsAtRequest: Int,
    ) {
        // A stop after the request has already stopped the service; the start is dropped.
        if (stopCount.get() != stopsAtRequest) return
        // A missing path or file only publishes a failure and stops the service. No generation
        // bump has happened and no lock is taken yet, so there is nothing to undo.
        if (configPath.isNullOrBlank()) {
            updateFailure("singbox_config_path_missing", transportVariant)
            stopSelf()
            return
        }

        val configFile = File(configPath)
        if (!configFile.exists()) {
            updateFailure("singbox_config_file_not_found", transportVariant)
            stopSelf()
            return
        }

        try {
            // Taken before anything is installed; every later staleness check for this start
            // compares against this value.
            val startGeneration = runtimeGeneration.incrementAndGet()
            startInFlight.set(true)
            // Per-runtime evidence is reset here, so outbound dials or a verification from an
            // earlier runtime cannot count for this one. SelfCheckPolicy reads both timestamps
            // later.
            lastRuntimeStartedAtElapsedMs = SystemClock.elapsedRealtime()
            lastOutboundDialAtElapsedMs = 0L
            tunnelVerifiedForRuntime = false
            runtimeLogFilePath = runtimeLogPath
            appendRuntimeLog("startRuntime: transport=${transportVariant?.name ?: "none"} configPath=${configFile.absolutePath}")
            // The locks are taken before the engine, so every failure after this point goes
            // through stopRuntime, which releases them.
            acquireRuntimeLocks()
            // Redirect libbox's native stderr into the runtime log file.
            if (runtimeLogPath != null) {
                Libbox.redirectStderr(runtimeLogPath)
            }
            // Clears anything left by a previous runtime, so the handles hold only what this start
            // installs.
            closeLiveRuntime()
            // Does nothing if the callback is still registered from an earlier runtime, because
            // closeLiveRuntime does not unregister it.
            startDefaultNetworkMonitor()
            val configContent = configFile.readText()
            // Throws on any non-collision start error, or when the port walk runs out of time or
            // candidates. The catch below turns that into a stopRuntime carrying the message.
            startEngineWalkingSelfCheckPorts(configContent)
            // stopRuntime bumps runtimeGeneration, so a mismatch here means a stop ran while the
            // engine was coming up. The engine and tun this call installed, the network monitor
            // and the locks are released, and nothing is published. The stopper has already
            // updated the registry and stopped the service.
            if (startGeneration != runtimeGeneration.get()) {
                closeLiveRuntime()
                stopDefaultNetworkMonitor()
                releaseRuntimeLocks()
                startInFlight.set(false)
                appendRuntimeLog("startRuntime: superseded during start; engine discarded")
                return
            }
            // The start counts as settled once libbox started; the self-check runs afterwards.
            startInFlight.set(false)
            appendRuntimeLog("libbox service started")
            // The state is STARTING, not CONNECTED: only markTunnelVerified publishes CONNECTED,
            // and only after a probe passes.
            AndroidVpnRuntimeRegistry.update(
                AndroidRuntimeFacts(
                    runtimeState = AndroidRuntimeStateSummary.STARTING,
                    activeTransport = transportVariant,
                    permissionState = AndroidVpnPermissionState.GRANTED,
                    serviceRunning = true,
                    rawError = null,
                ),
            )
            val startedNotification = buildNotification(getString(R.string.connection_connecting))
            startForeground(NOTIFICATION_ID, startedNotification)
            // Runs on its own thread, so startRuntime returns and frees its lock while probes are
            // in flight. The check carries startGeneration so it can notice a later stop or
            // restart.
            runSelfCheckAsync(transportVariant, startGeneration, networkChangedRestart)
        } catch (error: Throwable) {
            // This also catches a failed config read or lock step. stopRuntime bumps the
            // generation, closes whatever engine or tun was installed, releases the locks and
            // publishes STOPPED with a libbox_service_start_failed reason.
            startInFlight.set(false)
            appendRuntimeLog("libbox service failed: ${error.message ?: error::class.java.simpleName}")
            stopRuntime("libbox_service_start_failed: ${error.message ?: error::class.java.simpleName}", transportVariant)
        }
    }

    /**
     * Tries self-check ports in the order given by selfCheckPortWalkOrder, starting from the
     * config's own port. The walk ends when libbox starts, a non-collision error occurs, the time
     * budget runs out or the list ends. On success selfCheckPort holds the accepted port, which
     * every probe then connects to.
     */
    private fun startEngineWalkingSelfCheckPorts(initialConfigJson: String) {
        // The seed is the port in the config as written; the walk order is derived from it.
        val seedPort = AndroidSingBoxConfigBuilder.readSelfCheckPort(initialConfigJson)
        val candidates = AndroidSingBoxConfigBuilder.selfCheckPortWalkOrder(seedPort)
        var lastCollision: Throwable? = null
        val walkStartedAtMs = SystemClock.elapsedRealtime()
        for ((attemptIndex, candidatePort) in candidates.withIndex()) {
            // The budget is checked before each candidate except the first, so at least one start
            // is always tried. With the 6000 ms budget, a walk that has taken 6100 ms throws
            // before its next candidate.
            if (
                attemptIndex > 0 &&
                SystemClock.elapsedRealtime() - walkStartedAtMs > SELF_CHECK_PORT_WALK_BUDGET_MS
            ) {
                // Out of time budget; give up.
                throw IllegalStateException(
                    "runtime self-check port walk ran out of time after $attemptIndex candidate(s) from $seedPort; last: ${lastCollision?.message ?: "unknown"}",
                )
            }
            // The first candidate already carries the seeded port; later candidates
            // rewrite the port in the initial config.
            val attemptConfig = if (candidatePort == seedPort) {
                initialConfigJson
            } else {
                AndroidSingBoxConfigBuilder.withSelfCheckPort(initialConfigJson, candidatePort)
            }
            // The inbound the probe targets must be exactly the candidate port.
            val boundPort = AndroidSingBoxConfigBuilder.readSelfCheckPort(attemptConfig)
            // check throws IllegalStateException, which fails the whole start rather than probing
            // a port the engine was never configured to bind.
            check(boundPort == candidatePort) {
                "runtime self-check port could not be moved to $candidatePort; config has no usable self-check inbound"
            }
            // newService and start both run inside runCatching, so a port collision from either
            // one becomes a failed attempt instead of an exception.
            val startAttempt = runCatching {
                val service = Libbox.newService(attemptConfig, this)
                serviceHandle.install(service) { it.start() }
            }
            if (startAttempt.isSuccess) {
                selfCheckPort = candidatePort
                if (attemptIndex > 0) {
                    appendRuntimeLog(
                        "selfCheck port $candidatePort accepted after $attemptIndex collision(s) starting at $seedPort",
                    )
                }
                return
            }
            // Only the message text decides whether the failure is a port collision, through
            // isSelfCheckPortCollision.
            val collisionError = startAttempt.exceptionOrNull()
            if (!AndroidSingBoxConfigBuilder.isSelfCheckPortCollision(collisionError?.message)) {
                // Not a port collision; walking more ports would only mask it.
                throw collisionError ?: IllegalStateException("libbox start failed with no error")
            }
            lastCollision = collisionError
            appendRuntimeLog("selfCheck port $candidatePort is taken; trying the next one")
            // Close the failed service before the next attempt.
            serviceHandle.take()?.let {
                runCatching { it.close() }.onFailure { error ->
                    appendRuntimeLog("libbox close failed after port collision: ${error.message ?: error::class.java.simpleName}")
                }
            }
        }
        // Reached only when every candidate collided. The message splits the count into ports from
        // SELF_CHECK_PORT_CANDIDATES and the rest, which it labels as drawn from the fallback
        // range.
        throw IllegalStateException(
            "runtime self-check port exhausted: all ${candidates.size} candidates were " +
                "refused by libbox — ${candidates.count { it in AndroidSingBoxConfigBuilder.SELF_CHECK_PORT_CANDIDATES }} " +
                "from ${AndroidSingBoxConfigBuilder.SELF_CHECK_PORT_CANDIDATES.first}..${AndroidSingBoxConfigBuilder.SELF_CHECK_PORT_CANDIDATES.last}, " +
                "then ${candidates.size - candidates.count { it in AndroidSingBoxConfigBuilder.SELF_CHECK_PORT_CANDIDATES }} " +
                "drawn from ${AndroidSingBoxConfigBuilder.SELF_CHECK_FALLBACK_PORT_RANGE.first}..${AndroidSingBoxConfigBuilder.SELF_CHECK_FALLBACK_PORT_RANGE.last}; " +
                "last: ${lastCollision?.message ?: "unknown"}",
        )
    }

    // A timeout while the engine is still present is treated as a soft failure.
    private fun shouldTreatSelfCheckFailureAsSoft(error: String): Boolean {
        // A case-insensitive substring match while the engine is present. "Read timed out" and
        // "connect Timeout" count as soft, while "Connection refused" or
        // "unexpected_http_status_503" count as hard and stop the runtime at once.
        val normalized = error.lowercase()
        return serviceHandle.isPresent() && (
            normalized.contains("timed out") || normalized.contains("timeout")
        )
    }

    /**
     * Tears down in a fixed order. It counts the stop and bumps the generation first, so any start
     * or self-check holding older values discards its result. It then closes the engine,
     * unregisters the network monitor, closes the tun, releases the locks, publishes STOPPED and
     * leaves the foreground. It is not synchronized, so it can run while a start holds the
     * startRuntime lock; the generation bump is how that start notices.
     */
    private fun stopRuntime(
        rawError: String? = null,
        transportVariant: AndroidTransportVariant? = null,
        // Forwarded to the registry so the UI can tell a failed verification apart.
        verificationFailed: Boolean = false,
    ) {
        appendRuntimeLog("stopRuntime invoked")
        // Comes first, so a start thread that has not yet reached its stopCount check drops itself
        // there.
        stopCount.incrementAndGet()
        // Capture whether a start was in flight before the generation bump.
        val startWasInFlight = startInFlight.get()
        // Bumping the generation makes an in-flight startRuntime discard its engine.
        runtimeGeneration.incrementAndGet()
        serviceHandle.take()?.let { service ->
            try {
                service.close()
            } catch (error: Throwable) {
                appendRuntimeLog("libbox close failed: ${error.message ?: error::class.java.simpleName}")
            }
        }
        stopDefaultNetworkMonitor()
        tunHandle.take()?.let { holder ->
            try {
                holder.close()
            } catch (error: Throwable) {
                appendRuntimeLog("tun close failed: ${error.message ?: error::class.java.simpleName}")
            }
        }
        releaseRuntimeLocks()
        // permissionState is re-read through VpnService.prepare: null means consent is still
        // granted, otherwise the UI is told permission is required again.
        AndroidVpnRuntimeRegistry.update(
            AndroidRuntimeFacts(
                runtimeState = AndroidRuntimeStateSummary.STOPPED,
                activeTransport = transportVariant,
                permissionState = if (VpnService.prepare(this) == null) AndroidVpnPermissionState.GRANTED else AndroidVpnPermissionState.REQUIRED,
                serviceRunning = false,
                rawError = rawError,
                stopRequestedDuringStart = startWasInFlight,
                tunnelVerificationFailed = verificationFailed,
            ),
        )
        // Removes the status notification before stopSelf, so the service does not linger in the
        // foreground after stopping.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Publishes STOPPED with a reason without touching the engine, the tun, the locks or the
     * counters. It is used only for config-path failures, before anything has started.
     */
    private fun updateFailure(
        rawError: String,
        transportVariant: AndroidTransportVariant?,
    ) {
        AndroidVpnRuntimeRegistry.update(
            AndroidRuntimeFacts(
                runtimeState = AndroidRuntimeStateSummary.STOPPED,
                activeTransport = transportVariant,
                permissionState = if (VpnService.prepare(this) == null) AndroidVpnPermissionState.GRANTED else AndroidVpnPermissionState.REQUIRED,
                serviceRunning = false,
                rawError = rawError,
            ),
        )
    }

    /**
     * Returns null, so no platform DNS transport is offered to libbox.
     */
    override fun localDNSTransport(): LocalDNSTransport? = null

    /**
     * Returns -1 for an unknown package or any lookup failure.
     */
    override fun uidByPackageName(packageName: String): Int {
        return try {
            packageManager.getApplicationInfo(packageName, 0).uid
        } catch (_: Throwable) {
            -1
        }
    }

    /**
     * Tells libbox to hand its socket descriptors to autoDetectInterfaceControl below.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * protect keeps that socket's traffic out of this VPN. Both a false result and an exception
     * become IllegalStateException, so libbox sees the failure instead of using a socket that
     * would be routed into its own tun.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        val ok = runCatching { protect(fd) }.getOrDefault(false)
        appendRuntimeLog("protect: fd=$fd ok=$ok")
        if (!ok) {
            throw IllegalStateException("android: protect($fd) failed")
        }
    }

    /**
     * Builds the tun from libbox's TunOptions: a capped MTU, blocking mode, bypass allowed, this
     * package and operator packages excluded, then addresses, routes, DNS, package lists and the
     * HTTP proxy. It establishes the tun and swaps it into tunHandle. It returns the raw fd
     * number; the ParcelFileDescriptor is kept in tunHandle and closed only through it.
     */
    override fun openTun(options: TunOptions): Int {
        // Checked first, so withdrawn consent fails with a clear message before any builder work
        // is done.
        if (VpnService.prepare(this) != null) {
            throw IllegalStateException("android: missing vpn permission")
        }

        // For example, a configured MTU of 9000 is used as 1400, and 1280 is used unchanged.
        val effectiveTunMtu = resolveEffectiveTunMtu(options.getMTU())
        appendRuntimeLog(
            buildString {
                append("openTun: mtu=").append(effectiveTunMtu)
                append(" autoRoute=").append(options.getAutoRoute())
                append('\n')
                // The DNS read is wrapped separately for the log, so a failure here only logs
                // "none" and does not abort openTun.
                val dnsServerForLog = runCatching { options.getDNSServerAddress().getValue() }.getOrNull()
                append("dnsServer=").append(dnsServerForLog ?: "none")
                append('\n')
                append("httpProxyEnabled=").append(options.isHTTPProxyEnabled())
            }.trim(),
        )

        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(effectiveTunMtu)
        builder.setBlocking(true)
        // setMetered exists from Android Q. Without the false setting, Android treats the VPN
        // network as metered by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // Let apps bypass the tunnel explicitly.
        builder.allowBypass()

        // Always disallow self from the tunnel so libbox's own traffic does not loop back into it.
        try {
            builder.addDisallowedApplication(packageName)
            appendRuntimeLog("disallowedApplication: $packageName")
        } catch (error: Throwable) {
            appendRuntimeLog("disallowedApplication failed: ${error.message ?: error::class.java.simpleName}")
        }

        // Apply the operator-configured split-tunnel exclusions. A package that cannot be
        // excluded is logged and skipped; a failed read continues without exclusions.
        try {
            // The exclusion list is read on every openTun, so changes take effect the next time a
            // tun is built, for example on a restart.
            val userExcludedPackages = BackendStorage(applicationContext).getExcludedPackages()
            appendRuntimeLog("openTun: split-tunnel exclusions size=${userExcludedPackages.size}")
            userExcludedPackages.forEach { disallowedPackageName ->
                if (disallowedPackageName == packageName) {
                    // Already excluded above.
                    return@forEach
                }
                try {
                    builder.addDisallowedApplication(disallowedPackageName)
                    appendRuntimeLog("disallowedApplication (operator): $disallowedPackageName")
                } catch (error: Throwable) {
                    appendRuntimeLog(
                        "disallowedApplication (operator) failed for $disallowedPackageName: " +
                            (error.message ?: error::class.java.simpleName),
                    )
                }
            }
        } catch (storageError: Throwable) {
            appendRuntimeLog(
                "openTun: split-tunnel read failed (continuing without exclusions): " +
                    (storageError.message ?: storageError::class.java.simpleName),
            )
        }

        // Both address iterators are used up here. The pre-Android-13 branch calls getInet4Address
        // and getInet6Address again, rather than reusing these exhausted iterators.
        val inet4Iterator = options.getInet4Address()
        while (inet4Iterator.hasNext()) {
            val address = inet4Iterator.next()
            builder.addAddress(address.address(), address.prefix())
        }

        val inet6Iterator = options.getInet6Address()
        while (inet6Iterator.hasNext()) {
            val address = inet6Iterator.next()
            builder.addAddress(address.address(), address.prefix())
        }

        // Without autoRoute, no DNS server, routes or package lists are set; only the addresses,
        // the self and operator exclusions and the proxy apply.
        if (options.getAutoRoute()) {
            // A failing DNS read is swallowed, which leaves the tun without a DNS server.
            runCatching {
                val dnsServer = options.getDNSServerAddress().getValue()
                if (!dnsServer.isNullOrBlank()) {
                    builder.addDnsServer(dnsServer)
                }
            }

            // IpPrefix routes and excludeRoute exist from Android 13. Older versions go through
            // addRoutes, which takes no exclusions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val inet4RouteIterator = options.getInet4RouteAddress()
                if (inet4RouteIterator.hasNext()) {
                    while (inet4RouteIterator.hasNext()) {
                        val route = inet4RouteIterator.next()
                        builder.addRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
                    }
                } else {
                    builder.addRoute("0.0.0.0", 0)
                }

                val inet6RouteIterator = options.getInet6RouteAddress()
                if (inet6RouteIterator.hasNext()) {
                    while (inet6RouteIterator.hasNext()) {
                        val route = inet6RouteIterator.next()
                        builder.addRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
                    }
                } else {
                    builder.addRoute("::", 0)
                }

                // Excluded routes are subtracted from the routes above so those
                // destinations bypass the tunnel.
                val inet4RouteExcludeIterator = options.getInet4RouteExcludeAddress()
                while (inet4RouteExcludeIterator.hasNext()) {
                    val route = inet4RouteExcludeIterator.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
                }
                val inet6RouteExcludeIterator = options.getInet6RouteExcludeAddress()
                while (inet6RouteExcludeIterator.hasNext()) {
                    val route = inet6RouteExcludeIterator.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
                }
            } else {
                addRoutes(builder, options.getInet4RouteRange(), options.getInet4Address(), "0.0.0.0", 0)
                addRoutes(builder, options.getInet6RouteRange(), options.getInet6Address(), "::", 0)
            }

            // Included and excluded package lists from the config apply only with autoRoute.
            // Uninstalled packages are skipped silently. Android takes no allowed application once
            // one is disallowed, and this app disallows itself above, so an include list is
            // skipped too.
            val includePackageIterator = options.getIncludePackage()
            // next runs inside the try, so a missing package skips only that entry and the loop
            // continues.
            while (includePackageIterator.hasNext()) {
                try {
                    builder.addAllowedApplication(includePackageIterator.next())
                } catch (_: PackageManager.NameNotFoundException) {
                } catch (_: UnsupportedOperationException) {
                }
            }

            val excludePackageIterator = options.getExcludePackage()
            while (excludePackageIterator.hasNext()) {
                try {
                    builder.addDisallowedApplication(excludePackageIterator.next())
                } catch (_: PackageManager.NameNotFoundException) {
                }
            }
        }

        // setHttpProxy needs Android Q. On older versions the proxy options from libbox are not
        // applied to the tun.
        if (options.isHTTPProxyEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val proxyHost = options.getHTTPProxyServer()
            val proxyPort = options.getHTTPProxyServerPort()
            val bypassDomains = mutableListOf<String>()
            val bypassIterator = options.getHTTPProxyBypassDomain()
            while (bypassIterator.hasNext()) {
                bypassDomains += bypassIterator.next()
            }
            builder.setHttpProxy(ProxyInfo.buildDirectProxy(proxyHost, proxyPort, bypassDomains))
        }

        // establish returns null when the app is not prepared or consent was withdrawn; that case
        // becomes an exception for libbox.
        val descriptor = builder.establish() ?: throw IllegalStateException("android: establish returned null")
        // The previous tun is closed only after the new one exists, so a failed establish leaves
        // the old tun in place.
        tunHandle.take()?.let { holder ->
            try {
                holder.close()
            } catch (error: Throwable) {
                appendRuntimeLog("tun close failed: ${error.message ?: error::class.java.simpleName}")
            }
        }
        tunHandle.install(ParcelFileDescriptorHolder(descriptor))
        appendRuntimeLog("openTun established: fd=${descriptor.fd}")
        return descriptor.fd
    }

    /**
     * getConnectionOwnerUid needs Android Q. Before that, and on any error, -1 is returned;
     * useProcFS is true on those older versions.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1
        }
        return try {
            val connectivityManager = getSystemService(ConnectivityManager::class.java)
            connectivityManager.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort),
            )
        } catch (_: Throwable) {
            -1
        }
    }

    /**
     * Returns the first package for the uid, or an empty string for unknown uids and errors. A
     * shared uid reports only one of its packages.
     */
    override fun packageNameByUid(uid: Int): String {
        return try {
            packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * True below Android Q, where findConnectionOwner has no API to call and returns -1.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Every libbox log line goes to logcat, is scanned for outbound-dial evidence, and is then
     * appended to the runtime log file, subject to deduplication.
     */
    override fun writeLog(message: String) {
        Log.d("NimbusSingBox", message)
        recordObservedTunnelTraffic(message)
        appendRuntimeLog(message)
    }

    // The classification lives in SingBoxTrafficLog; here only the outbound-dial
    // timestamp is stamped for the failed-verification decision.
    private fun recordObservedTunnelTraffic(message: String) {
        val now = SystemClock.elapsedRealtime()
        // The when names every TunnelLogEvidence value, so a new value in that enum has to be
        // handled here too.
        when (SingBoxTrafficLog.classify(message)) {
            TunnelLogEvidence.OUTBOUND_DIALLED -> lastOutboundDialAtElapsedMs = now
            TunnelLogEvidence.NONE,
            TunnelLogEvidence.DNS_EXCHANGED,
            -> { }
        }
    }

    override fun includeAllNetworks(): Boolean = false

    /**
     * There is no platform DNS cache to clear, so this call does nothing.
     */
    override fun clearDNSCache() = Unit

    /**
     * Returns null when Wi-Fi info is unavailable or the read fails, and an empty SSID and BSSID
     * when the SSID is absent or "<unknown ssid>", the placeholder Android reports when it
     * withholds the name. Surrounding quotes are stripped, so "\"home\"" becomes home.
     */
    override fun readWIFIState(): WIFIState? {
        return try {
            val wifiManager = applicationContext.getSystemService(WifiManager::class.java) ?: return null
            val info = wifiManager.connectionInfo ?: return null
            var ssid = info.getSSID() ?: return WIFIState("", "")
            if (ssid == "<unknown ssid>") {
                return WIFIState("", "")
            }
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length - 1)
            }
            WIFIState(ssid, info.getBSSID() ?: "")
        } catch (error: Throwable) {
            appendRuntimeLog("readWIFIState failed: ${error.message ?: error::class.java.simpleName}")
            null
        }
    }

    /**
     * Exports every certificate in AndroidCAStore, which holds the system and user CAs, as a PEM
     * string whose body is one unwrapped Base64 line. Any failure ends the export and returns what
     * was collected so far, possibly nothing.
     */
    override fun systemCertificates(): StringIterator {
        val values = mutableListOf<String>()
        try {
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            keyStore.load(null, null)
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val certificate = keyStore.getCertificate(aliases.nextElement())
                val encoded = Base64.getEncoder().encodeToString(certificate.encoded)
                values += "-----BEGIN CERTIFICATE-----\n$encoded\n-----END CERTIFICATE-----"
            }
        } catch (_: Throwable) {
        }
        return SimpleStringIterator(values)
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The policy decides whether the cached signature survives the listener change.
        lastDefaultInterfaceSignature = DefaultInterfaceMonitorPolicy.signatureAfterListenerChange(
            previousListener = interfaceUpdateListener,
            newListener = listener,
            cachedSignature = lastDefaultInterfaceSignature,
        )
        // Set before the push, so later main-looper refreshes reach this listener too.
        interfaceUpdateListener = listener
        // Push the current default interface to the new listener right away.
        pushCurrentDefaultInterface(listener)
    }

    /**
     * Only the current listener is cleared. Closing an older listener after a newer one registered
     * leaves the newer one in place.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        if (interfaceUpdateListener === listener) {
            interfaceUpdateListener = null
        }
    }

    /**
     * Lists the non-VPN networks that ConnectivityManager knows, matched by interface name to
     * java.net interfaces that are up and not loopback, with each name reported once. The MTU is
     * capped at WIFI_TUN_MTU_CEILING and an unreadable MTU counts as 1500, so 9000, 1500 and an
     * unreadable MTU are all reported as 1400.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val networks = connectivityManager.allNetworks ?: return EmptyNetworkInterfaceIterator
        val networkInterfaces = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        }.getOrDefault(emptyList())
        val interfaces = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        val seenNames = mutableSetOf<String>()

        for (network in networks) {
            val linkProperties = connectivityManager.getLinkProperties(network) ?: continue
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            // VPN networks, including this service's own tun, are skipped, so the tunnel is never
            // offered to libbox as an underlying interface.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue
            }
            val interfaceName = linkProperties.interfaceName ?: continue
            // add returns false for a name already seen, so two networks on one interface yield
            // one entry, carrying the first network's capabilities.
            if (!seenNames.add(interfaceName)) {
                continue
            }
            val networkInterface = networkInterfaces.firstOrNull { candidate ->
                candidate.name == interfaceName
            } ?: continue
            val isUp = runCatching { networkInterface.isUp }.getOrDefault(false)
            if (!isUp) {
                continue
            }
            val isLoopback = runCatching { networkInterface.isLoopback }.getOrDefault(false)
            if (isLoopback) {
                continue
            }

            val item = io.nekohasekai.libbox.NetworkInterface().apply {
                name = interfaceName
                index = networkInterface.index
                mtu = minOf(runCatching { networkInterface.mtu }.getOrDefault(1500), WIFI_TUN_MTU_CEILING)
                dnsServer = SimpleStringIterator(
                    buildList {
                        for (dnsServer in linkProperties.dnsServers) {
                            val hostAddress = dnsServer.hostAddress ?: continue
                            add(hostAddress)
                        }
                    },
                )
                addresses = SimpleStringIterator(
                    networkInterface.interfaceAddresses.map { prefix ->
                        prefix.toPrefix()
                    },
                )
                // Interface type: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other.
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                flags = buildInterfaceFlags(networkInterface, capabilities)
                // An interface counts as metered unless its network advertises NOT_METERED.
                metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
            interfaces += item
        }
        appendRuntimeLog("getInterfaces: count=${interfaces.size}")
        // When nothing qualified, the shared empty iterator is returned.
        return if (interfaces.isEmpty()) {
            EmptyNetworkInterfaceIterator
        } else {
            SimpleNetworkInterfaceIterator(interfaces)
        }
    }

    override fun underNetworkExtension(): Boolean = false

    /**
     * Posts under LIBBOX_NOTIFICATION_ID, so each call replaces the previous libbox notification.
     * A missing title or body falls back to the app name or the connected text.
     */
    override fun sendNotification(notification: Notification) {
        val title = notification.title ?: getString(R.string.app_name)
        val body = notification.body ?: getString(R.string.connection_connected)
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(
            LIBBOX_NOTIFICATION_ID,
            buildNotification(body, title),
        )
    }

    private fun runSelfCheck(timeoutMultiplier: Int = 1): String? {
        // Races all SELF_CHECK_URLS through the local self-check proxy; the first
        // success wins. Cellular default networks get longer socket timeouts, and
        // the caller may scale them further with timeoutMultiplier.
        val cellularDefaultNetworkForProbeTimeout = isCellularDefaultNetwork()
        // For example, on Wi-Fi with multiplier 1 the timeouts are 1500 ms connect and 2500 ms
        // read, with a 4300 ms race budget; on cellular they are 2500, 4500 and 7300 ms.
        val connectTimeoutMs = (if (cellularDefaultNetworkForProbeTimeout) SELF_CHECK_CONNECT_TIMEOUT_MOBILE_MS else SELF_CHECK_CONNECT_TIMEOUT_MS) *
            timeoutMultiplier
        val readTimeoutMs = (if (cellularDefaultNetworkForProbeTimeout) SELF_CHECK_READ_TIMEOUT_MOBILE_MS else SELF_CHECK_READ_TIMEOUT_MS) *
            timeoutMultiplier
        appendRuntimeLog(
            "selfCheck race start: urls=${SELF_CHECK_URLS.size} proxy=127.0.0.1:$selfCheckPort " +
                "network=${if (cellularDefaultNetworkForProbeTimeout) "cellular" else "default"} " +
                "connect=${connectTimeoutMs}ms read=${readTimeoutMs}ms",
        )
        val probes = SELF_CHECK_URLS.map { urlString ->
            SelfCheckRace.Probe(name = urlString) {
                probeThroughTunnel(urlString, connectTimeoutMs, readTimeoutMs)
            }
        }
        // Null means at least one probe succeeded; otherwise the returned error text is what
        // runSelfCheckAsync classifies as soft or hard.
        val winnerError = SelfCheckRace.firstSuccess(
            probes = probes,
            // Single-probe budget plus 300ms slack.
            overallTimeoutMs = (connectTimeoutMs + readTimeoutMs + 300L),
        )
        if (winnerError != null) {
            appendRuntimeLog("selfCheck failed: $winnerError")
        }
        return winnerError
    }

    // Single-URL probe. Returns null on success (2xx/3xx), or the failure reason
    // (unexpected status or exception message).
    private fun probeThroughTunnel(
        urlString: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): String? {
        try {
            // The HTTP proxy is the engine's self-check inbound on loopback, so the request goes
            // through the engine's routing and outbound rather than straight out of the device.
            val connection = URL(urlString).openConnection(
                Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", selfCheckPort)),
            ) as HttpURLConnection
            // Redirects are not followed, so a 3xx is judged by its own status. Anything in
            // 200..399 passes: 204 or 302 pass, while 404 fails.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = "GET"
            return try {
                // Reading responseCode performs the connect and the request. A timeout or a
                // refused connection throws, and the outer catch returns the exception message.
                val responseCode = connection.responseCode
                appendRuntimeLog("selfCheck responseCode=$responseCode url=$urlString")
                if (responseCode in 200..399) {
                    null
                } else {
                    "unexpected_http_status_$responseCode"
                }
            } finally {
                connection.disconnect()
            }
        } catch (error: Throwable) {
            return error.message ?: error::class.java.simpleName
        }
    }

    /**
     * A first probe that passes publishes CONNECTED, and a hard failure stops the runtime with
     * verificationFailed. A soft failure after a network-change restart also stops it. Otherwise
     * the check waits, probes again, and if that fails asks SelfCheckPolicy whether outbounds
     * dialled since the start justify one final probe at doubled timeouts. Every path that would
     * stop or publish first confirms that startGeneration is still current.
     */
    private fun runSelfCheckAsync(
        transportVariant: AndroidTransportVariant?,
        startGeneration: Int,
        // true when this check follows a network-change restart; the soft-retry
        // cycle is skipped then.
        networkChangedRestart: Boolean = false,
    ) {
        thread(name = "nimbus-libbox-selfcheck") {
            val firstCheck = runSelfCheck()
            if (firstCheck != null) {
                appendRuntimeLog("selfCheck failed: $firstCheck")
                // A stop or newer start has replaced this runtime; its failure must not stop that one.
                if (startGeneration != runtimeGeneration.get()) return@thread

                if (!shouldTreatSelfCheckFailureAsSoft(firstCheck)) {
                    stopRuntime(
                        rawError = "singbox_self_check_failed: $firstCheck",
                        transportVariant = transportVariant,
                        verificationFailed = true,
                    )
                    return@thread
                }
                if (networkChangedRestart) {
                    appendRuntimeLog("selfCheck soft-failed on network-changed path; skipping soft-retry cycle")
                    stopRuntime(
                        rawError = "singbox_self_check_failed: $firstCheck",
                        transportVariant = transportVariant,
                        verificationFailed = true,
                    )
                    return@thread
                }
                appendRuntimeLog("selfCheck soft-failed; scheduling delayed verification")
                // The sleep holds only this worker, since startRuntime has already returned. The
                // delay follows the default network at this moment, not the one at start.
                Thread.sleep(
                    if (isCellularDefaultNetwork()) {
                        SELF_CHECK_SOFT_RETRY_DELAY_MOBILE_MS
                    } else {
                        SELF_CHECK_SOFT_RETRY_DELAY_MS
                    },
                )
                // Rechecked after the sleep because a stop or restart may have happened meanwhile.
                // A missing engine also ends the check, without stopping anything.
                if (startGeneration != runtimeGeneration.get() || !serviceHandle.isPresent()) {
                    appendRuntimeLog("selfCheck delayed verification skipped: runtime changed")
                    return@thread
                }
                val delayedCheck = runSelfCheck()
                if (delayedCheck != null) {
                    // The two timestamps come from startRuntime and recordObservedTunnelTraffic,
                    // so the decision depends on whether libbox logged an outbound dial after this
                    // runtime began.
                    val decision = SelfCheckPolicy.actionAfterFailedVerification(
                        lastRuntimeStartedAtElapsedMs,
                        lastOutboundDialAtElapsedMs,
                        false,
                    )
                    // Outbounds were dialled since start: one last attempt with longer timeouts.
                    if (decision == FailedVerificationAction.VERIFY_ONCE_MORE) {
                        appendRuntimeLog("selfCheck delayed verification failed but outbounds were dialled; one final attempt at ${SELF_CHECK_FINAL_TIMEOUT_MULTIPLIER}x timeouts: $delayedCheck")
                        if (startGeneration != runtimeGeneration.get() || !serviceHandle.isPresent()) {
                            appendRuntimeLog("selfCheck final attempt skipped: runtime changed")
                            return@thread
                        }
                        val finalCheck = runSelfCheck(SELF_CHECK_FINAL_TIMEOUT_MULTIPLIER)
                        if (finalCheck == null) {
                            markTunnelVerified(
                                stage = "final attempt",
                                transportVariant = transportVariant,
                                checkGeneration = startGeneration,
                            )
                            return@thread
                        }
                        appendRuntimeLog("selfCheck final attempt failed: $finalCheck")
                        if (startGeneration != runtimeGeneration.get()) return@thread
                        stopRuntime(
                            rawError = "singbox_self_check_failed: $finalCheck",
                            transportVariant = transportVariant,
                            verificationFailed = true,
                        )
                        return@thread
                    }
                    appendRuntimeLog("selfCheck delayed verification failed: $delayedCheck")
                    if (startGeneration != runtimeGeneration.get()) return@thread
                    stopRuntime(
                        rawError = "singbox_self_check_failed: $delayedCheck",
                        transportVariant = transportVariant,
                        verificationFailed = true,
                    )
                    return@thread
                }

                markTunnelVerified(
                    stage = "delayed verification",
                    transportVariant = transportVariant,
                    checkGeneration = startGeneration,
                )
                return@thread
            }

            markTunnelVerified(
                stage = "first attempt",
                transportVariant = transportVariant,
                checkGeneration = startGeneration,
            )
        }
    }

    private fun addRoutes(
        builder: Builder,
        explicitRoutes: RoutePrefixIterator,
        addressRoutes: RoutePrefixIterator,
        fallbackAddress: String,
        fallbackPrefix: Int,
    ) {
        var added = false
        while (explicitRoutes.hasNext()) {
            val route = explicitRoutes.next()
            builder.addRoute(route.address(), route.prefix())
            added = true
        }
        if (!added && addressRoutes.hasNext()) {
            builder.addRoute(fallbackAddress, fallbackPrefix)
        }
    }

    // Publishes CONNECTED only for the current runtime generation and only once per runtime.
    private fun markTunnelVerified(
        stage: String,
        transportVariant: AndroidTransportVariant?,
        checkGeneration: Int,
    ) {
        // The policy sees this check's generation, the current generation, whether the engine is
        // present and the once-per-runtime flag; the two SKIP outcomes only log.
        val publishDecision = SelfCheckPolicy.decideConnectedPublish(
            checkGeneration = checkGeneration,
            currentGeneration = runtimeGeneration.get(),
            serviceIsPresent = serviceHandle.isPresent(),
            alreadyPublishedForThisRuntime = tunnelVerifiedForRuntime,
        )
        when (publishDecision) {
            ConnectedPublishDecision.SKIP_SUPERSEDED -> {
                appendRuntimeLog("selfCheck passed ($stage) for superseded runtime generation $checkGeneration; not publishing CONNECTED")
            }
            ConnectedPublishDecision.PUBLISH -> {
                appendRuntimeLog("selfCheck passed ($stage); tunnel verified")
                tunnelVerifiedForRuntime = true
                AndroidVpnRuntimeRegistry.update(
                    AndroidRuntimeFacts(
                        runtimeState = AndroidRuntimeStateSummary.CONNECTED,
                        activeTransport = transportVariant,
                        permissionState = AndroidVpnPermissionState.GRANTED,
                        serviceRunning = true,
                        rawError = null,
                    ),
                )
                // The notification refresh has its own try, so a failing startForeground does not
                // undo the CONNECTED state already published.
                try {
                    val connectedNotification = buildNotification(getString(R.string.connection_connected))
                    startForeground(NOTIFICATION_ID, connectedNotification)
                } catch (notificationError: Throwable) {
                    appendRuntimeLog(
                        "selfCheck verified but notification refresh failed: ${notificationError.message}",
                    )
                }
            }
            ConnectedPublishDecision.SKIP_ALREADY_PUBLISHED -> {
                appendRuntimeLog("selfCheck passed ($stage); CONNECTED already published for this runtime")
            }
        }
    }

    /**
     * Ensures the channel first, because a notification posted on a missing channel is not shown.
     * Tapping opens MainActivity. With request code 0 and FLAG_UPDATE_CURRENT, every notification
     * built here shares one PendingIntent.
     */
    private fun buildNotification(
        contentText: String,
        title: String = getString(R.string.app_name),
    ): android.app.Notification {
        ensureNotificationChannel()
        val openIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Creates the low-importance channel once; later calls find it and return. LOW importance
     * shows the notification without sound.
     */
    private fun ensureNotificationChannel() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            return
        }

        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Nimbus VPN",
            NotificationManager.IMPORTANCE_LOW,
        )
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Registers for default-network changes and queues an immediate refresh, so the cached
     * transport, availability and captive-portal state are filled in right away. A registration
     * failure is only logged.
     */
    private fun startDefaultNetworkMonitor() {
        if (defaultNetworkCallback != null) {
            return
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Availability and loss refresh at once; capability and link-property changes go
            // through the debounce.
            override fun onAvailable(network: Network) {
                scheduleNetworkStateRefresh(immediate = true)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                scheduleNetworkStateRefresh()
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                scheduleNetworkStateRefresh()
            }

            override fun onLost(network: Network) {
                scheduleNetworkStateRefresh(immediate = true)
            }
        }
        defaultNetworkCallback = callback
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(callback)
        }.onFailure { error ->
            appendRuntimeLog("defaultNetworkMonitor start failed: ${error.message ?: error::class.java.simpleName}")
        }
        scheduleNetworkStateRefresh(immediate = true)
    }

    /**
     * Also cancels any queued refresh and resets the cached transport and availability, so the
     * next monitor treats its first values as initial; captive-portal state goes back to UNKNOWN.
     */
    private fun stopDefaultNetworkMonitor() {
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val callback = defaultNetworkCallback ?: return
        defaultNetworkCallback = null
        networkMonitorHandler.removeCallbacks(networkRefreshRunnable)
        lastTransportClass = null
        lastNetworkAvailable = null
        NetworkChangeEventBus.updateCaptivePortalState(CaptivePortalState.UNKNOWN)
        runCatching {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    /**
     * Every call cancels the pending refresh first. An immediate post therefore also drops a
     * queued debounced one, and repeated debounced calls keep pushing the refresh 750 ms past the
     * latest callback.
     */
    private fun scheduleNetworkStateRefresh(immediate: Boolean = false) {
        networkMonitorHandler.removeCallbacks(networkRefreshRunnable)
        if (immediate) {
            networkMonitorHandler.post(networkRefreshRunnable)
        } else {
            networkMonitorHandler.postDelayed(networkRefreshRunnable, NETWORK_CALLBACK_DEBOUNCE_MS)
        }
    }

    /**
     * Runs on the main looper, or directly from startDefaultInterfaceMonitor. Without a listener
     * nothing is reported, including the transport, availability and captive-portal updates.
     */
    private fun pushCurrentDefaultInterface(listener: InterfaceUpdateListener?) {
        val safeListener = listener ?: return
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivityManager.activeNetwork
        // With no default network, availability goes false and libbox is given an empty name with
        // index -1.
        if (activeNetwork == null) {
            NetworkChangeEventBus.updateCaptivePortalState(CaptivePortalState.UNKNOWN)
            maybeReportAvailabilityChange(false)
            // Already reported "none": only keep the underlying networks in sync.
            if (lastDefaultInterfaceSignature == DEFAULT_INTERFACE_NONE_SIGNATURE) {
                updateUnderlyingNetworks(null)
                return
            }
            lastDefaultInterfaceSignature = DEFAULT_INTERFACE_NONE_SIGNATURE
            appendRuntimeLog("defaultInterface: none")
            safeListener.updateDefaultInterface("", -1, false, false)
            updateUnderlyingNetworks(null)
            return
        }

        maybeReportAvailabilityChange(true)
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
        val interfaceName = linkProperties?.interfaceName.orEmpty()
        // The index comes from java.net; an empty or unknown name gives -1, so a signature looks
        // like "wlan0#30" or "#-1".
        val interfaceIndex = runCatching {
            NetworkInterface.getByName(interfaceName)?.index ?: -1
        }.getOrDefault(-1)
        val signature = "$interfaceName#$interfaceIndex"
        maybeReportTransportClassChange(connectivityManager, activeNetwork)
        publishCaptivePortalState(connectivityManager, activeNetwork)
        if (signature == lastDefaultInterfaceSignature) {
            // updateUnderlyingNetworks's own signature guard decides whether anything changes.
            updateUnderlyingNetworks(activeNetwork)
            return
        }
        lastDefaultInterfaceSignature = signature

        appendRuntimeLog("defaultInterface: name=$interfaceName index=$interfaceIndex")
        safeListener.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
        updateUnderlyingNetworks(activeNetwork)
    }

    private fun maybeReportTransportClassChange(
        connectivityManager: ConnectivityManager,
        activeNetwork: Network,
    ) {
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return
        val current = classifyTransportClass(capabilities)
        val previous = lastTransportClass
        if (previous == current) {
            return
        }
        lastTransportClass = current
        if (previous == null) {
            appendRuntimeLog("transportClass: initial=${current.name}")
            return
        }
        appendRuntimeLog("transportClass: ${previous.name} -> ${current.name}")
        NetworkChangeEventBus.emit(NetworkChangeEvent.TransportClassChanged(previous, current))
    }

    private fun maybeReportAvailabilityChange(available: Boolean) {
        val previous = lastNetworkAvailable
        if (previous == available) {
            return
        }
        lastNetworkAvailable = available
        if (previous == null) {
            appendRuntimeLog("networkAvailability: initial=$available")
            return
        }
        appendRuntimeLog("networkAvailability: $previous -> $available")
        NetworkChangeEventBus.emit(NetworkChangeEvent.NetworkAvailabilityChanged(available))
    }

    /**
     * A captive portal takes precedence over validated. A network with neither capability leaves
     * the previously published state in place.
     */
    private fun publishCaptivePortalState(
        connectivityManager: ConnectivityManager,
        activeNetwork: Network,
    ) {
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return
        when {
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) -> {
                NetworkChangeEventBus.updateCaptivePortalState(CaptivePortalState.DETECTED)
            }
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> {
                NetworkChangeEventBus.updateCaptivePortalState(CaptivePortalState.CLEAR)
            }
        }
    }

    /**
     * Checked in the order Wi-Fi, cellular, ethernet, so a network with several transports takes
     * the first match; the type codes in getInterfaces use the same order.
     */
    private fun classifyTransportClass(capabilities: NetworkCapabilities): TransportClass = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TransportClass.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TransportClass.CELLULAR
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> TransportClass.ETHERNET
        else -> TransportClass.OTHER
    }

    /**
     * setUnderlyingNetworks tells Android which network carries the VPN, so the VPN's reported
     * capabilities follow that network; null clears it.
     */
    private fun updateUnderlyingNetworks(activeNetwork: Network?) {
        val signature = activeNetwork?.toString() ?: "none"
        if (signature == lastUnderlyingNetworksSignature) {
            return
        }
        runCatching {
            if (activeNetwork == null) {
                setUnderlyingNetworks(null)
                lastUnderlyingNetworksSignature = signature
                appendRuntimeLog("underlyingNetworks: cleared")
            } else {
                setUnderlyingNetworks(arrayOf(activeNetwork))
                lastUnderlyingNetworksSignature = signature
                appendRuntimeLog("underlyingNetworks: set")
            }
        }.onFailure { error ->
            appendRuntimeLog("underlyingNetworks failed: ${error.message ?: error::class.java.simpleName}")
        }
    }

    // Whether the current default network is cellular; used to pick the longer
    // self-check timeouts. Falls back to false when the network or its
    // capabilities are unknown.
    private fun isCellularDefaultNetwork(): Boolean {
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * This only caps the value: 1500 becomes 1400, while 1280 stays 1280. No lower bound is
     * applied.
     */
    private fun resolveEffectiveTunMtu(configuredMtu: Int): Int {
        return configuredMtu.coerceAtMost(WIFI_TUN_MTU_CEILING)
    }

    /**
     * Builds Linux IFF_* bits. UP and RUNNING come from Android's INTERNET capability rather than
     * from the interface state, while loopback, point-to-point and multicast come from java.net,
     * with read errors counted as unset. A point-to-point cellular link with INTERNET gets UP,
     * RUNNING and POINTOPOINT.
     */
    private fun buildInterfaceFlags(
        networkInterface: NetworkInterface,
        capabilities: NetworkCapabilities
    ): Int {
        var flags = 0
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
        }
        if (runCatching { networkInterface.isLoopback }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_LOOPBACK
        }
        if (runCatching { networkInterface.isPointToPoint }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_POINTOPOINT
        }
        if (runCatching { networkInterface.supportsMulticast() }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_MULTICAST
        }
        return flags
    }

    private fun InterfaceAddress.toPrefix(): String {
        return if (address is Inet6Address) {
            "${Inet6Address.getByAddress(address.address).hostAddress}/${networkPrefixLength.toInt()}"
        } else {
            "${address.hostAddress}/${networkPrefixLength.toInt()}"
        }
    }

    /**
     * Trims the message, drops suppressed repeats, then appends one line, creating parent
     * directories as needed. Write errors are swallowed, so logging never throws into the caller.
     */
    private fun appendRuntimeLog(message: String) {
        val path = runtimeLogFilePath ?: return
        val normalized = message.trim()
        val now = System.currentTimeMillis()
        if (shouldSuppressRuntimeLog(normalized, now)) {
            return
        }
        runCatching {
            val target = File(path)
            target.parentFile?.mkdirs()
            target.appendText(normalized + "\n")
        }
    }

    // Collapses repeats of the noisy network-event lines (underlyingNetworks /
    // defaultInterface / getInterfaces) within the dedup window; other repeated
    // lines are still written.
    private fun shouldSuppressRuntimeLog(message: String, nowEpochMs: Long): Boolean {
        // A repeat inside the window does not refresh the stored time. So a line written at 0 ms
        // is suppressed at 1000 ms and written again at 2000 ms, which then becomes the new
        // reference.
        if (
            message == lastRuntimeLogMessage &&
            nowEpochMs - lastRuntimeLogAtEpochMs < RUNTIME_LOG_DEDUP_WINDOW_MS
        ) {
            if (
                message.startsWith("underlyingNetworks:") ||
                message.startsWith("defaultInterface:") ||
                message.startsWith("getInterfaces:")
            ) {
                return true
            }
            return false
        }
        lastRuntimeLogMessage = message
        lastRuntimeLogAtEpochMs = nowEpochMs
        return false
    }

    /**
     * Keeps the ParcelFileDescriptor for tunHandle. close returns a Result instead of throwing, so
     * the close error itself never reaches the callers' catch blocks.
     */
    private class ParcelFileDescriptorHolder(
        private val delegate: ParcelFileDescriptor,
    ) {
        fun close() = runCatching { delegate.close() }
    }

    /**
     * Hands a Kotlin list to libbox one element at a time. Calling next past the end throws
     * IndexOutOfBoundsException, so callers check hasNext first.
     */
    private class SimpleStringIterator(
        private val values: List<String>,
    ) : StringIterator {
        private var index = 0

        override fun len(): Int = values.size

        override fun hasNext(): Boolean = index < values.size

        override fun next(): String = values[index++]
    }

    /**
     * Shared iterator for an empty interface list; hasNext is always false, so next is not meant
     * to be called.
     */
    private object EmptyNetworkInterfaceIterator : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = false

        override fun next(): io.nekohasekai.libbox.NetworkInterface = io.nekohasekai.libbox.NetworkInterface()
    }

    /**
     * Same pattern as SimpleStringIterator, without len; next past the end throws
     * IndexOutOfBoundsException.
     */
    private class SimpleNetworkInterfaceIterator(
        private val values: List<io.nekohasekai.libbox.NetworkInterface>,
    ) : NetworkInterfaceIterator {
        private var index = 0

        override fun hasNext(): Boolean = index < values.size

        override fun next(): io.nekohasekai.libbox.NetworkInterface = values[index++]
    }
}
