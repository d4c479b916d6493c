/*
 * Asks the backend profile access to issue a profile for the given transport variant, passing the
 * requested region code through unchanged, including null.
 */
package tech.elrerex.android.transport.orchestrator

import tech.elrerex.android.backend.BackendIssuedProfile
import tech.elrerex.android.backend.BackendProfileAccess
import tech.elrerex.android.transport.model.AndroidTransportVariant

internal suspend fun issueBackendProfile(
    access: BackendProfileAccess,
    variant: AndroidTransportVariant,
    requestedRegionCode: String?
): BackendIssuedProfile = access.issueProfileForTransport(
    transportVariant = variant,
    requestedRegionCode = requestedRegionCode
)
