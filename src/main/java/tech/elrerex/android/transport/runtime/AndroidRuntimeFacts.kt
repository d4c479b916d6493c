package tech.elrerex.android.transport.runtime

import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportVariant

/**
 * Minimal runtime-facing facts returned by the Android runtime adapter.
 */
data class AndroidRuntimeFacts(
    val runtimeState: AndroidRuntimeStateSummary,
    val activeTransport: AndroidTransportVariant? = null,
    val permissionState: AndroidVpnPermissionState = AndroidVpnPermissionState.UNKNOWN,
    val serviceRunning: Boolean = false,
    val rawError: String? = null,
    val stopRequestedDuringStart: Boolean = false,
    val tunnelVerificationFailed: Boolean = false,
)
