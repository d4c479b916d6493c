/*
 * Declares what callers need from the backend: whether a session exists, issuing a connection
 * profile for a transport and optional region, reading the latest issued profile, and posting
 * diagnostic events.
 */
package tech.elrerex.android.backend

import tech.elrerex.android.transport.model.AndroidTransportVariant

interface BackendProfileAccess {
    fun hasSession(): Boolean

    suspend fun issueProfileForTransport(
        transportVariant: AndroidTransportVariant,
        requestedRegionCode: String? = null,
    ): BackendIssuedProfile

    fun latestIssuedProfile(): BackendIssuedProfile?

    suspend fun postDiagnosticEvent(
        eventType: String,
        errorCode: String? = null,
        metadata: Map<String, Any?> = emptyMap(),
    )
}
