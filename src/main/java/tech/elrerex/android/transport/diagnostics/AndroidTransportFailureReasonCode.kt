package tech.elrerex.android.transport.diagnostics

/**
 * Classified transport failure reasons. The names are stored as
 * TransportFailureSummary.classifiedReasonCode and read back with valueOf, so renaming a constant
 * breaks stored codes.
 */
enum class AndroidTransportFailureReasonCode {
    TIMEOUT,
    RUNTIME_LOST_AFTER_CONNECTED,
    VALIDATION_FAILED,
    CANCELLED,
    OPERATION_IN_PROGRESS,
    TUNNEL_START_FAILED,
    TUNNEL_VERIFICATION_FAILED,
    PREFLIGHT_FAILED,
    SESSION_EXPIRED,
    REGION_UNAVAILABLE,
    UNKNOWN,
}
