/*
 * Bundles the optional session, bootstrap data, last issued profile and selected device id; each
 * field defaults to null.
 */
package tech.elrerex.android.backend

data class BackendSnapshot(
    val session: BackendSession? = null,
    val bootstrap: BackendBootstrap? = null,
    val lastIssuedProfile: BackendIssuedProfile? = null,
    val selectedDeviceId: String? = null,
)
