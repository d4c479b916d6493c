/*
 * Builds the Android sing-box transport graph once and hands back the pieces callers need. The
 * create factory constructs a state store, an optional backend launch-config provider, the
 * sing-box runtime adapter and a diagnostics builder and history, then injects them all into the
 * default orchestrator. The container returns those same instances, so anything read from it
 * shares the state and history the orchestrator writes to. Every dependency is built before the
 * orchestrator that takes it.
 */
package tech.elrerex.android.transport

import android.content.Context
import tech.elrerex.android.backend.BackendProfileGateway
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsBuilder
import tech.elrerex.android.transport.diagnostics.AndroidTransportDiagnosticsHistory
import tech.elrerex.android.transport.orchestrator.AndroidTransportOrchestrator
import tech.elrerex.android.transport.orchestrator.DefaultAndroidTransportOrchestrator
import tech.elrerex.android.transport.runtime.AndroidRuntimeAdapter
import tech.elrerex.android.transport.runtime.AndroidRuntimeLaunchConfigProvider
import tech.elrerex.android.transport.runtime.BackendAndroidRuntimeLaunchConfigProvider
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxRuntimeAdapter
import tech.elrerex.android.transport.state.InMemoryAndroidTransportStateStore
import tech.elrerex.android.transport.state.TransportStateStore

/**
 * Minimal container for the Android sing-box transport path.
 */
data class ElreRexTransportContainer(
    val orchestrator: AndroidTransportOrchestrator,
    val runtimeAdapter: AndroidRuntimeAdapter,
    val stateStore: TransportStateStore,
    val diagnosticsBuilder: AndroidTransportDiagnosticsBuilder,
    val diagnosticsHistory: AndroidTransportDiagnosticsHistory,
) {
    companion object {
        /**
         * A null gateway gives the adapter no launch-config provider, and the orchestrator also
         * receives null.
         */
        fun create(
            appContext: Context,
            backendProfileGateway: BackendProfileGateway? = null,
        ): ElreRexTransportContainer {
            // This one instance goes to both the orchestrator and the container, so both see the
            // same transport state.
            val stateStore = InMemoryAndroidTransportStateStore()
            // Launch config comes from the backend only when a gateway is available.
            val launchConfigProvider: AndroidRuntimeLaunchConfigProvider? = backendProfileGateway?.let { gateway ->
                BackendAndroidRuntimeLaunchConfigProvider(backendProfileGateway = gateway)
            }
            // The launch config comes only from launchConfigProvider, which is null when no
            // gateway was supplied.
            val runtimeAdapter = AndroidSingBoxRuntimeAdapter(
                appContext = appContext,
                launchConfigProvider = launchConfigProvider,
            )
            // The builder and history are shared with the orchestrator, so the container exposes
            // the diagnostics it records.
            val diagnosticsBuilder = AndroidTransportDiagnosticsBuilder()
            val diagnosticsHistory = AndroidTransportDiagnosticsHistory()
            // The bound reference builds BackendStorage(appContext) once, here. Each later call of
            // transportPreference reads the preference from that one instance.
            val orchestrator = DefaultAndroidTransportOrchestrator(
                stateStore = stateStore,
                runtimeAdapter = runtimeAdapter,
                diagnosticsBuilder = diagnosticsBuilder,
                diagnosticsHistory = diagnosticsHistory,
                backendProfileGateway = backendProfileGateway,
                transportPreference = BackendStorage(appContext)::getTransportPreference,
            )

            // These are the same objects already wired into the orchestrator, not copies.
            return ElreRexTransportContainer(
                orchestrator = orchestrator,
                runtimeAdapter = runtimeAdapter,
                stateStore = stateStore,
                diagnosticsBuilder = diagnosticsBuilder,
                diagnosticsHistory = diagnosticsHistory,
            )
        }
    }
}
