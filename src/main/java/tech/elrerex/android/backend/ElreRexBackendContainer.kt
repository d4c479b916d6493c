/*
 * Wires the backend services together from one application context and holds them as one value.
 * create builds storage and the fingerprint provider first, passes both to the API client, then
 * wraps that client in the profile gateway, so every field shares the same instances.
 */
package tech.elrerex.android.backend

import android.content.Context

/** Holds the backend storage, API client, profile gateway and network fingerprint provider. */
data class ElreRexBackendContainer(
    val storage: BackendStorage,
    val apiClient: BackendApiClient,
    val profileGateway: BackendProfileGateway,
    val networkFingerprintProvider: NetworkFingerprintProvider,
) {
    companion object {
        fun create(appContext: Context): ElreRexBackendContainer {
            val storage = BackendStorage(appContext)
            val networkFingerprintProvider = NetworkFingerprintProvider(appContext)
            val apiClient = BackendApiClient(appContext, storage, networkFingerprintProvider)
            return ElreRexBackendContainer(
                storage = storage,
                apiClient = apiClient,
                profileGateway = BackendProfileGateway(apiClient),
                networkFingerprintProvider = networkFingerprintProvider,
            )
        }
    }
}
