/*
 * Exposes transport state to the UI and forwards user and lifecycle commands to the orchestrator.
 * The store's state is mapped to presentation state, deduplicated and held as a StateFlow that
 * collects from construction onward. Most commands launch a coroutine in viewModelScope and return
 * at once, so they finish later and are cancelled when the ViewModel is cleared. The
 * runtime-report calls and the VPN intent run synchronously on the caller's thread. Diagnostics
 * come from the orchestrator for the current snapshot and from the history object for past ones.
 */
package tech.elrerex.android.transport.controller

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tech.elrerex.android.transport.diagnostics.AndroidConnectDiagnosticsSnapshot
import tech.elrerex.android.transport.diagnostics.AndroidSupportSummary
import tech.elrerex.android.transport.diagnostics.AndroidSupportSummaryFormatter
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsHistory
import tech.elrerex.android.transport.model.AndroidTransportPresentationState
import tech.elrerex.android.transport.orchestrator.AndroidTransportOrchestrator
import tech.elrerex.android.transport.policy.AndroidReconnectTrigger
import tech.elrerex.android.transport.presentation.AndroidTransportPresentationMapper
import tech.elrerex.android.transport.state.TransportStateStore

class AndroidTransportController(
    private val orchestrator: AndroidTransportOrchestrator,
    stateStore: TransportStateStore,
    private val diagnosticsHistory: AndroidTransportDiagnosticsHistory
) : ViewModel() {

    /**
     * Eagerly sharing starts collecting when the controller is built, so value reflects the latest
     * store state even with no collectors; distinctUntilChanged drops mapped states equal to the
     * previous one.
     */
    val presentationState: StateFlow<AndroidTransportPresentationState> =
        stateStore.state
            .map(AndroidTransportPresentationMapper::map)
            .distinctUntilChanged()
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                AndroidTransportPresentationState(
                    "IDLE",
                    "Ready to connect",
                    true,
                    false
                )
            )

    fun connect(requestedRegionCode: String? = null) {
        viewModelScope.launch {
            orchestrator.connect(requestedRegionCode)
        }
    }

    fun reconnect(
        explicitTrigger: AndroidReconnectTrigger? = null,
        requestedRegionCode: String? = null
    ) {
        viewModelScope.launch {
            orchestrator.reconnect(explicitTrigger, requestedRegionCode)
        }
    }

    /**
     * Both steps run in one coroutine, so connect begins only after disconnect returns; two rapid
     * calls launch separate coroutines with no ordering between them.
     */
    fun switchRegion(newRequestedRegionCode: String) {
        viewModelScope.launch {
            orchestrator.disconnect()
            orchestrator.connect(newRequestedRegionCode)
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            orchestrator.disconnect()
        }
    }

    fun logoutCancel() {
        viewModelScope.launch {
            orchestrator.logoutCancel()
        }
    }

    fun onAppForegrounded() {
        viewModelScope.launch {
            orchestrator.onAppForegrounded()
        }
    }

    fun onProcessRestored() {
        viewModelScope.launch {
            orchestrator.onProcessRestored()
        }
    }

    fun refreshRuntimeFacts() {
        viewModelScope.launch {
            orchestrator.refreshRuntimeFacts()
        }
    }

    /**
     * Not launched, so the orchestrator call completes before this returns.
     */
    fun markRuntimeConnected(checkpointId: String? = null) {
        orchestrator.markRuntimeConnected(checkpointId)
    }

    fun reportRuntimeLostAfterConnected(
        rawError: String? = null,
        supervisionSessionId: String? = null
    ) {
        orchestrator.reportRuntimeLostAfterConnected(rawError, supervisionSessionId)
    }

    fun prepareVpnPermissionIntent(): Intent? = orchestrator.prepareVpnPermissionIntent()

    fun recordPreConnectEvent(eventType: String, errorCode: String? = null) {
        // Any exception from the orchestrator is caught inside this coroutine, so it never reaches
        // viewModelScope.
        viewModelScope.launch {
            // Recording failures are ignored.
            runCatching {
                orchestrator.recordPreConnectEvent(eventType, errorCode)
            }
        }
    }

    fun diagnostics(): AndroidConnectDiagnosticsSnapshot = orchestrator.diagnostics()

    fun diagnosticsHistory(): List<AndroidConnectDiagnosticsSnapshot> = diagnosticsHistory.all()

    /**
     * Each call formats a fresh snapshot rather than reusing an earlier one.
     */
    fun supportSummary(): AndroidSupportSummary {
        return AndroidSupportSummaryFormatter.format(diagnostics())
    }
}
