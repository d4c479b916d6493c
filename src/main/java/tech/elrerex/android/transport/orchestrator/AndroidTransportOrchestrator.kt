/*
 * Declares what the app can ask of a transport orchestrator. Suspending calls cover connect,
 * reconnect with an optional trigger and region, disconnect, logout and lifecycle events. Plain
 * calls cover the VPN permission intent, runtime status reports and a diagnostics snapshot.
 */
package tech.elrerex.android.transport.orchestrator

import android.content.Intent
import tech.elrerex.android.transport.diagnostics.AndroidConnectDiagnosticsSnapshot
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger

interface AndroidTransportOrchestrator {
    fun prepareVpnPermissionIntent(): Intent?
    suspend fun connect(requestedRegionCode: String? = null): Unit
    suspend fun reconnect(
        explicitTrigger: AndroidReconnectTrigger? = null,
        requestedRegionCode: String? = null
    ): Unit
    suspend fun disconnect(): Unit
    suspend fun logoutCancel(): Unit
    suspend fun refreshRuntimeFacts(): Unit
    suspend fun onAppForegrounded(): Unit
    suspend fun onProcessRestored(): Unit
    /**
     * This call does not suspend, so code outside a coroutine can report a lost runtime; both
     * identifiers are optional.
     */
    fun reportRuntimeLostAfterConnected(rawError: String? = null, supervisionSessionId: String? = null): Unit
    fun markRuntimeConnected(checkpointId: String? = null): Unit
    suspend fun recordPreConnectEvent(eventType: String, errorCode: String? = null): Unit
    fun diagnostics(): AndroidConnectDiagnosticsSnapshot
}
