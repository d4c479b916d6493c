/*
 * Turns one diagnostics snapshot into a support summary made of a fixed title, a headline and a
 * plain-text body. The headline uses the first value that is present, in this order: the friendly
 * message, then the failure reason code, then a default line. The body lists one "key: value" line
 * per snapshot field in a fixed order. Null values print as "none", missing durations print as -1,
 * and empty lists print as "none", except for recent events. For example, with no friendly message
 * and no reason code, the headline is "Transport diagnostics ready".
 */
package tech.elrerex.android.transport.diagnostics

object AndroidSupportSummaryFormatter {
    fun format(snapshot: AndroidConnectDiagnosticsSnapshot): AndroidSupportSummary {
        // A friendly message, even an empty one, wins over the reason code because only null falls
        // through the elvis chain.
        val headline = snapshot.lastFriendlyMessage
            ?: snapshot.lastFailureReasonCode?.let { "Last transport reason: $it" }
            ?: "Transport diagnostics ready"
        // Each appendLine ends its line with a newline, so the output has one field per line and
        // can be read line by line.
        val body = buildString {
            appendLine("status: ${snapshot.phase}")
            appendLine("runtime: ${snapshot.runtimeState}")
            appendLine("operationId: ${snapshot.operationId ?: "none"}")
            appendLine("activeOperationCheckpointId: ${snapshot.activeOperationCheckpointId ?: "none"}")
            appendLine("lastCompletedOperationId: ${snapshot.lastCompletedOperationId ?: "none"}")
            appendLine("lastTerminalResult: ${snapshot.lastTerminalResult}")
            appendLine("lastFailureReasonCode: ${snapshot.lastFailureReasonCode ?: "none"}")
            appendLine("lastFailureReason: ${snapshot.lastFailureReason ?: "none"}")
            appendLine("lastRawFailureMessage: ${snapshot.lastRawFailureMessage ?: "none"}")
            appendLine("friendlyMessage: ${snapshot.lastFriendlyMessage ?: "none"}")
            appendLine("strategy: ${snapshot.lastStrategy ?: "none"}")
            appendLine("reconnectTrigger: ${snapshot.lastReconnectTrigger ?: "none"}")
            appendLine("reconnectStrategy: ${snapshot.lastReconnectStrategy ?: "none"}")
            appendLine("selectedCandidateId: ${snapshot.lastSelectedCandidateId ?: "none"}")
            appendLine("selectedTransport: ${snapshot.lastSelectedTransport ?: "none"}")
            appendLine("selectionReason: ${snapshot.lastSelectionReason ?: "none"}")
            // joinToString on an empty list yields "", which ifEmpty turns into "none". For
            // example, candidates a and b print as "a, b".
            appendLine("avoidedCandidateIds: ${snapshot.lastAvoidedCandidateIds.joinToString(", ").ifEmpty { "none" }}")
            appendLine("lastSuccessfulCandidateId: ${snapshot.lastSuccessfulCandidateId ?: "none"}")
            appendLine("lastSuccessfulTransport: ${snapshot.lastSuccessfulTransport ?: "none"}")
            appendLine("lastFailedTransport: ${snapshot.lastFailedTransport ?: "none"}")
            appendLine("currentTransport: ${snapshot.currentTransport ?: "none"}")
            appendLine("lastTransportSwitch: ${snapshot.lastTransportSwitch ?: "none"}")
            appendLine("lastTransportFallbackReason: ${snapshot.lastTransportFallbackReason ?: "none"}")
            // The history is joined with arrows in list order, so [x, y] prints "x -> y". An empty
            // history prints "none".
            appendLine("transportSwitchHistory: ${snapshot.transportSwitchHistory.joinToString(" -> ").ifEmpty { "none" }}")
            // A -1 stands in for a null duration, so these three lines always carry a number.
            appendLine("lastConnectDurationMs: ${snapshot.lastConnectDurationMs ?: -1L}")
            appendLine("lastConnectPreparingDurationMs: ${snapshot.lastConnectPreparingDurationMs ?: -1L}")
            appendLine("lastConnectConnectingDurationMs: ${snapshot.lastConnectConnectingDurationMs ?: -1L}")
            // Each timing prints as its own line, with the map key as the label, in the map's
            // iteration order.
            snapshot.preparationTimings.forEach { (key, value) ->
                appendLine("$key: $value")
            }
            appendLine("timeoutPenaltyCandidateIds: ${snapshot.timeoutPenaltyCandidateIds.joinToString(", ").ifEmpty { "none" }}")
            appendLine("unstableCandidateIds: ${snapshot.unstableCandidateIds.joinToString(", ").ifEmpty { "none" }}")
            appendLine("cancellationTrigger: ${snapshot.lastCancellationTrigger ?: "none"}")
            appendLine("supervisionStatus: ${snapshot.supervisionStatus}")
            appendLine("supervisionSessionId: ${snapshot.supervisionSessionId ?: "none"}")
            appendLine("lastIgnoredTransportEvent: ${snapshot.lastIgnoredTransportEvent ?: "none"}")
            appendLine("backendProfileDeviceId: ${snapshot.backendProfileDeviceId ?: "none"}")
            appendLine("backendProfileTransport: ${snapshot.backendProfileTransport ?: "none"}")
            appendLine("backendProfileRegionCode: ${snapshot.backendProfileRegionCode ?: "none"}")
            appendLine("backendProfileHost: ${snapshot.backendProfileHost ?: "none"}")
            appendLine("backendClientConfigPresent: ${snapshot.backendClientConfigPresent}")
            // This list has no ifEmpty fallback, so an empty list leaves the value blank.
            appendLine("recentEvents: ${snapshot.recentLifecycleEvents.joinToString(", ")}")
            // This line uses append instead of appendLine, so the body does not end with a
            // newline. The trim then removes any leading or trailing whitespace that remains.
            append("generatedAtEpochMs: ${snapshot.generatedAtEpochMs}")
        }.trim()

        // The summary reuses the snapshot's timestamp, so its generatedAtEpochMs matches the
        // body's last line.
        return AndroidSupportSummary(
            title = "Android transport diagnostics",
            headline = headline,
            body = body,
            generatedAtEpochMs = snapshot.generatedAtEpochMs,
        )
    }
}
