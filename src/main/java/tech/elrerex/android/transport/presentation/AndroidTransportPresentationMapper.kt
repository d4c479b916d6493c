/*
 * Turns an AndroidTransportState into a display summary. The phase name becomes the title, and a
 * phase-specific detail line joins a base message with optional key=value parts using " | ".
 * Connect and disconnect availability are derived from the phase alone.
 */
package tech.elrerex.android.transport.presentation

import tech.elrerex.android.transport.model.AndroidTransportPresentationState
import tech.elrerex.android.transport.model.AndroidTransportState
import tech.elrerex.android.transport.model.TransportPhase

/**
 * Maps the internal transport lifecycle state into a UI-safe presentation shape.
 */
object AndroidTransportPresentationMapper {
    /**
     * Converts the current transport state into a presentation-safe summary.
     */
    fun map(state: AndroidTransportState): AndroidTransportPresentationState {
        // Prefers the active transport and falls back to the last selected one, so the detail can
        // still name a transport between sessions; it is null when both are absent.
        val selectedTransport = state.currentTransport?.name ?: state.lastSelectedTransport?.name
        // As an expression without else, this when compiles only while it covers every
        // TransportPhase, so a new phase needs its own branch here.
        val detail = when (state.phase) {
            TransportPhase.IDLE -> "Ready to connect"
            // listOfNotNull drops missing parts: with transport A this gives "Preparing the
            // transport operation | selected=A", and with none just the base message.
            TransportPhase.PREPARING -> listOfNotNull(
                "Preparing the transport operation",
                selectedTransport?.let { "selected=$it" },
            ).joinToString(" | ")
            TransportPhase.CONNECTING -> listOfNotNull(
                "Starting runtime and waiting for health",
                selectedTransport?.let { "transport=$it" },
            ).joinToString(" | ")
            // Adds the last recorded fallback reason, when there is one, to explain why the
            // reconnect path is being re-evaluated.
            TransportPhase.RETRYING -> listOfNotNull(
                "Re-evaluating reconnect path",
                selectedTransport?.let { "transport=$it" },
                state.lastTransportFallbackReason?.let { "reason=$it" },
            ).joinToString(" | ")
            TransportPhase.CONNECTED -> listOfNotNull(
                "Transport is connected",
                selectedTransport?.let { "transport=$it" },
            ).joinToString(" | ")
            // Uses the failure's friendly message when present and names the failed transport
            // instead of the selected one.
            TransportPhase.FAILED -> listOfNotNull(
                state.lastFailure?.friendlyMessage ?: "Transport failed",
                state.lastFailedTransport?.name?.let { "failed=$it" },
                state.lastTransportFallbackReason?.let { "fallback=$it" },
            ).joinToString(" | ")
        }
        // Exactly one of canConnect and canDisconnect is true: connect only from IDLE or FAILED,
        // and disconnect from each of the other four phases.
        return AndroidTransportPresentationState(
            title = state.phase.name,
            detail = detail,
            canConnect = state.phase == TransportPhase.IDLE || state.phase == TransportPhase.FAILED,
            canDisconnect = state.phase == TransportPhase.PREPARING ||
                state.phase == TransportPhase.CONNECTING ||
                state.phase == TransportPhase.RETRYING ||
                state.phase == TransportPhase.CONNECTED,
        )
    }
}
