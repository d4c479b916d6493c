package tech.elrerex.android.transport.runtime

/**
 * rawError defaults to null, so a failed start may carry no message.
 */
data class AndroidVpnBridgeStartResult(
    val started: Boolean,
    val rawError: String? = null,
)
