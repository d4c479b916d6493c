/*
 * Immutable record for one device; name, version and last-seen time may be null.
 */
package tech.elrerex.android.backend

data class BackendDevice(
    val id: String,
    val installationId: String,
    val platform: String,
    val deviceName: String?,
    val appVersion: String?,
    val status: String,
    val lastSeenAt: String? = null
)
