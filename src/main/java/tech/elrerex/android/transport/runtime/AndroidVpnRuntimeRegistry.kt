/*
 * Holds one process-wide snapshot of runtime facts, starting idle with unknown permission; callers
 * replace it whole through update and read it by collecting facts or calling current.
 */
package tech.elrerex.android.transport.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary

object AndroidVpnRuntimeRegistry {
    private val state = MutableStateFlow(
        AndroidRuntimeFacts(
            runtimeState = AndroidRuntimeStateSummary.IDLE,
            permissionState = AndroidVpnPermissionState.UNKNOWN,
        ),
    )

    /**
     * Exposed read-only, so update is the only way to change the value.
     */
    val facts: StateFlow<AndroidRuntimeFacts> = state

    fun update(facts: AndroidRuntimeFacts) {
        // The state flow skips values equal to the current one, so collectors see nothing new.
        state.value = facts
    }

    fun current(): AndroidRuntimeFacts = state.value
}
