/*
 * Recovers a stale operation and stops the runtime only if the given operation id still matches
 * the active operation.
 */
package tech.elrerex.android.transport.orchestrator

internal suspend fun DefaultAndroidTransportOrchestrator.recoverIfStillActive(operationId: String) {
    val activeOperation = stateStore.state.value.activeOperation
    if (activeOperation?.operationId == operationId) {
        recoverStaleOperationIfNeeded(deadlineElapsed = true)
        runtimeAdapter.stopRuntime()
    }
}
