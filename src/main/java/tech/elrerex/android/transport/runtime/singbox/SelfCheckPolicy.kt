package tech.elrerex.android.transport.runtime.singbox

/**
 * Coordination rules around the data-plane self-check: whether to publish CONNECTED,
 * and whether a failed verification earns one more pass.
 */
object SelfCheckPolicy {
    /**
     * Publishes only when the check's generation is still current and its service is
     * present, and never twice for the same runtime.
     */
    fun decideConnectedPublish(
        checkGeneration: Int,
        currentGeneration: Int,
        serviceIsPresent: Boolean,
        alreadyPublishedForThisRuntime: Boolean,
    ): ConnectedPublishDecision =
        when {
            // Supersession is checked first, so a stale check yields SKIP_SUPERSEDED even when
            // already published.
            checkGeneration != currentGeneration || !serviceIsPresent ->
                ConnectedPublishDecision.SKIP_SUPERSEDED

            alreadyPublishedForThisRuntime ->
                ConnectedPublishDecision.SKIP_ALREADY_PUBLISHED

            else -> ConnectedPublishDecision.PUBLISH
        }

    /**
     * Stops when the final attempt is already used, the runtime start time is absent
     * (`runtimeStartedAtElapsedMs <= 0`), or no outbound dial happened since the runtime
     * started; otherwise verifies once more.
     */
    fun actionAfterFailedVerification(
        runtimeStartedAtElapsedMs: Long,
        lastOutboundDialAtElapsedMs: Long,
        finalAttemptAlreadyUsed: Boolean,
    ): FailedVerificationAction =
        when {
            finalAttemptAlreadyUsed -> FailedVerificationAction.STOP
            // A start time of zero or below counts as unknown, and dial times are not compared
            // against it.
            runtimeStartedAtElapsedMs <= 0L -> FailedVerificationAction.STOP
            // A dial at exactly the start time counts as after the start. For example, a start at
            // 5000 with a dial at 4999 gives STOP, and a dial at 5000 gives VERIFY_ONCE_MORE.
            lastOutboundDialAtElapsedMs < runtimeStartedAtElapsedMs -> FailedVerificationAction.STOP
            else -> FailedVerificationAction.VERIFY_ONCE_MORE
        }
}
