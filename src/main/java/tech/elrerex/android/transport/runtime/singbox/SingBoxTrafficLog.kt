/*
 * Turns one tunnel log line into the evidence it gives: an outbound dial through the proxy (stream
 * or packet), a DNS exchange, or nothing.
 */
package tech.elrerex.android.transport.runtime.singbox

import java.util.Locale

object SingBoxTrafficLog {
    private const val OUTBOUND_DIAL = "outbound/vless[proxy]: outbound connection to "
    private const val OUTBOUND_PACKET_DIAL = "outbound/vless[proxy]: outbound packet connection to "
    private const val DNS_EXCHANGE = "dns: exchanged "

    fun classify(message: String): TunnelLogEvidence {
        // Lower-casing with the root locale lets lines in any case match the lower-case markers,
        // whatever the device locale; dial checks run first, so they win.
        val normalised = message.lowercase(Locale.ROOT)
        return when {
            normalised.contains(OUTBOUND_DIAL) -> TunnelLogEvidence.OUTBOUND_DIALLED
            normalised.contains(OUTBOUND_PACKET_DIAL) -> TunnelLogEvidence.OUTBOUND_DIALLED
            normalised.contains(DNS_EXCHANGE) -> TunnelLogEvidence.DNS_EXCHANGED
            else -> TunnelLogEvidence.NONE
        }
    }
}
