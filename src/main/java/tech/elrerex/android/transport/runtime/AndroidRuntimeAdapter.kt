package tech.elrerex.android.transport.runtime

import android.content.Intent
import tech.elrerex.android.transport.model.AndroidTransportVariant

/**
 * Android-specific runtime boundary.
 */
interface AndroidRuntimeAdapter {
    /**
     * Returns the current runtime facts observed by the Android host layer.
     */
    suspend fun currentFacts(): AndroidRuntimeFacts

    /**
     * Starts the runtime path for the requested transport variant.
     */
    suspend fun startRuntime(
        transportVariant: AndroidTransportVariant,
    ): AndroidRuntimeFacts

    /**
     * Restarts the runtime path for the requested transport variant.
     */
    suspend fun restartRuntime(
        transportVariant: AndroidTransportVariant,
        networkChangedContext: Boolean = false,
    ): AndroidRuntimeFacts

    /**
     * Stops the currently managed runtime path.
     */
    suspend fun stopRuntime(): AndroidRuntimeFacts

    /**
     * Returns a short user-facing diagnostic message for the most recent failed
     * runtime start, when one is known.
     */
    suspend fun describeFailedStart(): String? = null

    /**
     * Signals that network access is currently unavailable and transport
     * startup must wait.
     */
    fun signalNetworkWaiting() = Unit

    /**
     * Produces the Android permission intent required before the next VPN start,
     * or `null` when permission is already available.
     */
    fun prepareVpnPermissionIntent(): Intent?
}
