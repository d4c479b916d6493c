/*
 * Failure details as four nullable strings, each defaulting to null when omitted at construction.
 */
package tech.elrerex.android.transport.model

data class TransportFailureSummary(
    val rawMessage: String? = null,
    val classifiedReason: String? = null,
    val friendlyMessage: String? = null,
    val classifiedReasonCode: String? = null,
)
