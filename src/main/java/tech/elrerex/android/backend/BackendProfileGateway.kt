/*
 * Implements BackendProfileAccess by delegating every call to one BackendApiClient, mapping the
 * transport enum to the string names the export formatter also matches on. Session and
 * latest-profile queries both read apiClient.snapshot(), so they reflect that snapshot at call
 * time.
 */
package tech.elrerex.android.backend

import tech.elrerex.android.transport.model.AndroidTransportVariant

class BackendProfileGateway(
    private val apiClient: BackendApiClient,
) : BackendProfileAccess {
    override suspend fun issueProfileForTransport(
        transportVariant: AndroidTransportVariant,
        requestedRegionCode: String?,
    ): BackendIssuedProfile =
        apiClient.issueProfile(
            preferredTransport = when (transportVariant) {
                // The when has no else branch, so a new transport variant needs its own name here.
                AndroidTransportVariant.VLESS_REALITY -> "VLESS_REALITY"
                AndroidTransportVariant.VLESS_WS -> "VLESS_WS"
            },
            requestedRegionCode = requestedRegionCode,
        )

    override fun hasSession(): Boolean = apiClient.snapshot().session != null

    fun snapshot(): BackendSnapshot = apiClient.snapshot()

    override fun latestIssuedProfile(): BackendIssuedProfile? = apiClient.snapshot().lastIssuedProfile

    override suspend fun postDiagnosticEvent(
        eventType: String,
        errorCode: String?,
        metadata: Map<String, Any?>,
    ) {
        apiClient.postDiagnosticEvent(
            eventType = eventType,
            errorCode = errorCode,
            metadata = metadata,
        )
    }
}
