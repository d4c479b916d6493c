package tech.elrerex.android.transport.orchestrator

import kotlinx.coroutines.delay
import tech.elrerex.android.transport.model.TransportLifecycleEvent
import tech.elrerex.android.transport.model.TransportOperation
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.runtime.AndroidRuntimeFacts
import tech.elrerex.android.transport.state.TransportStateStore

class DefaultAndroidTransportOrchestrator(
    private val stateStore: TransportStateStore,
    private val runtimeAdapter: AndroidRuntimeAdapter,
) : AndroidTransportOrchestrator {

    // Waits for the runtime to finish connecting: polls its facts every 150 ms
    // (at most 130 times, bounded by maxWaitMs), then, if allowed, polls a few
    // more times during a short grace window before reporting a timeout.
    private suspend fun awaitConnectRuntimeResolution(
        operation: TransportOperation,
        initialFacts: AndroidRuntimeFacts,
        maxWaitMs: Long = Long.MAX_VALUE,
    ): AndroidRuntimeFacts {
        var attempt = 0
        var waitedMs = 0L
        var latestFacts = initialFacts
        ensureOperationCurrent(operation)
        // Already-final facts return without logging a wait event.
        if (shouldFinalizeConnectOperation(latestFacts)) {
            return latestFacts
        }

        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_connect_resolution_wait_started",
                operationId = operation.operationId,
            )
        )

        // With the default maxWaitMs, the attempt cap alone ends this loop after 130 × 150 =
        // 19,500 ms of delays.
        while (attempt < 130 && waitedMs < maxWaitMs) {
            delay(150L)
            waitedMs += 150L
            // Rechecked after every delay, since the operation may change while suspended.
            ensureOperationCurrent(operation)
            val polledFacts = runtimeAdapter.currentFacts()
            latestFacts = polledFacts
            if (shouldFinalizeConnectOperation(polledFacts)) {
                return polledFacts
            }
            attempt += 1
        }

        // Skipped once waitedMs has reached maxWaitMs, so a caller-supplied cap is not overrun by
        // the grace window; without that, grace can add up to 3 × 300 = 900 ms.
        if (waitedMs < maxWaitMs && shouldStartGraceWindow(latestFacts)) {
            stateStore.appendLifecycleEvent(
                TransportLifecycleEvent(
                    name = "runtime_connect_resolution_grace_started",
                    operationId = operation.operationId,
                )
            )

            var graceAttempt = 0
            while (graceAttempt < 3) {
                delay(300L)
                ensureOperationCurrent(operation)
                val polledFacts = runtimeAdapter.currentFacts()
                latestFacts = polledFacts
                if (shouldFinalizeConnectOperation(polledFacts)) {
                    return polledFacts
                }
                graceAttempt += 1
            }
        }

        stateStore.appendLifecycleEvent(
            TransportLifecycleEvent(
                name = "runtime_connect_resolution_timed_out",
                operationId = operation.operationId,
            )
        )

        // An error already reported by the runtime is kept; the timeout code is filled in only
        // when rawError is null.
        return latestFacts.copy(
            rawError = latestFacts.rawError ?: "runtime_start_timeout"
        )
    }
}
