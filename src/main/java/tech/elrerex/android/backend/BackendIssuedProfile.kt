/*
 * Immutable value holding one connection profile issued for a device and installation: endpoint,
 * transport, optional key and Reality settings, SNI, path and raw client config JSON.
 */
package tech.elrerex.android.backend

/**
 * The first six fields are non-null; the remaining nine may be null, so readers must handle each
 * one being absent.
 */
data class BackendIssuedProfile(
    val deviceId: String,
    val installationId: String,
    val regionCode: String,
    val transport: String,
    val host: String,
    val port: Int,
    val username: String?,
    val serverPublicKey: String?,
    val realityShortId: String?,
    val realityTarget: String?,
    val realityFlow: String?,
    val realityFingerprint: String?,
    val sni: String?,
    val path: String?,
    val clientConfigJson: String?
)
