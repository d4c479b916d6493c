package tech.elrerex.android.transport.runtime

/**
 * reason defaults to null, so a failed start may carry no message.
 */
data class AndroidVpnBridgeStartResult(
    val shouldTreatAsRouteOwner: Boolean,
    val reason: String? = null,
)
