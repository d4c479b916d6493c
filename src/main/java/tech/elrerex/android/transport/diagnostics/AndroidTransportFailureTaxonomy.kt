/*
 * Builds a TransportFailureSummary from a raw failure string, an optional explicit code and an
 * optional detail text. toFailureSummary picks the code: classify scans the ordered MARKERS table
 * against the lowercased raw text. friendlyMessage supplies the default user-facing text when no
 * usable detail is given. The object holds no mutable state.
 */
package tech.elrerex.android.transport.diagnostics

import tech.elrerex.android.transport.model.TransportFailureSummary

/**
 * Turns a raw failure code or message into a classified failure summary. An explicit reason code
 * wins; otherwise the raw text is classified by its markers, in the order listed.
 */
object AndroidTransportFailureTaxonomy {
    /**
     * Order decides ties: the first entry with any matching substring wins. So
     * "connect_timeout_cancel" is CANCELLED although it also contains "timeout". Markers must be
     * lowercase, because only the raw text is lowercased.
     */
    private val MARKERS = listOf(
        AndroidTransportFailureReasonCode.CANCELLED to listOf("cancel"),
        AndroidTransportFailureReasonCode.OPERATION_IN_PROGRESS to listOf("operation_in_progress"),
        AndroidTransportFailureReasonCode.SESSION_EXPIRED to listOf("session_expired", "backend_session_required"),
        AndroidTransportFailureReasonCode.REGION_UNAVAILABLE to listOf("region_not_allowed", "region is not allowed", "region_unavailable"),
        AndroidTransportFailureReasonCode.RUNTIME_LOST_AFTER_CONNECTED to listOf("runtime_lost", "service_not_running"),
        AndroidTransportFailureReasonCode.TIMEOUT to listOf("timeout", "timed out"),
        AndroidTransportFailureReasonCode.TUNNEL_VERIFICATION_FAILED to listOf("self_check", "selfcheck", "verification"),
        AndroidTransportFailureReasonCode.VALIDATION_FAILED to listOf("validation", "invalid"),
        AndroidTransportFailureReasonCode.PREFLIGHT_FAILED to listOf("launch_config", "vpn_permission", "profile_issue"),
        AndroidTransportFailureReasonCode.TUNNEL_START_FAILED to listOf("start_failed", "service_start", "exited", "runtime_start"),
    )

    fun toFailureSummary(
        rawReasonCode: String,
        reasonCode: AndroidTransportFailureReasonCode? = null,
        detail: String? = null,
    ): TransportFailureSummary {
        // An explicit code skips classify entirely; the raw text is still kept as rawMessage.
        val code = reasonCode ?: classify(rawReasonCode)
        // classifiedReason is the lowercased name, e.g. "tunnel_start_failed". A null or blank
        // detail falls back to the default message for the code.
        return TransportFailureSummary(
            rawMessage = rawReasonCode,
            classifiedReason = code.name.lowercase(),
            friendlyMessage = detail?.takeIf { it.isNotBlank() } ?: friendlyMessage(code),
            classifiedReasonCode = code.name,
        )
    }

    private fun classify(raw: String): AndroidTransportFailureReasonCode {
        val text = raw.lowercase()
        // Traced: "VPN Service_Start failed" lowers to "vpn service_start failed". It misses every
        // earlier entry and matches "service_start", giving TUNNEL_START_FAILED. An empty string
        // matches nothing and gives UNKNOWN.
        return MARKERS.firstOrNull { (_, markers) -> markers.any { text.contains(it) } }?.first
            ?: AndroidTransportFailureReasonCode.UNKNOWN
    }

    /**
     * The when covers every constant without an else, so a new enum constant does not compile
     * until it gets a message here.
     */
    private fun friendlyMessage(code: AndroidTransportFailureReasonCode): String = when (code) {
        AndroidTransportFailureReasonCode.TIMEOUT -> "The connection took too long to start"
        AndroidTransportFailureReasonCode.RUNTIME_LOST_AFTER_CONNECTED -> "The connection was lost"
        AndroidTransportFailureReasonCode.VALIDATION_FAILED -> "The connection profile is not valid"
        AndroidTransportFailureReasonCode.CANCELLED -> "The connection was cancelled"
        AndroidTransportFailureReasonCode.OPERATION_IN_PROGRESS -> "A connection attempt is already running"
        AndroidTransportFailureReasonCode.TUNNEL_START_FAILED -> "The VPN tunnel could not start"
        AndroidTransportFailureReasonCode.TUNNEL_VERIFICATION_FAILED -> "The VPN tunnel started but no traffic passed"
        AndroidTransportFailureReasonCode.PREFLIGHT_FAILED -> "The connection could not be prepared"
        AndroidTransportFailureReasonCode.SESSION_EXPIRED -> "Your session has expired, please sign in again"
        AndroidTransportFailureReasonCode.REGION_UNAVAILABLE -> "This region is not available for your account"
        AndroidTransportFailureReasonCode.UNKNOWN -> "The connection failed"
    }
}
