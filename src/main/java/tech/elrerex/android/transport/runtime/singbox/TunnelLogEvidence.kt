/*
 * Kinds of tunnel activity that one log line can show.
 */
package tech.elrerex.android.transport.runtime.singbox

enum class TunnelLogEvidence {
    NONE,
    OUTBOUND_DIALLED,
    DNS_EXCHANGED,
}
