/*
 * Turns the gateway's most recently issued profile into launch settings for one transport variant.
 * It returns null when no profile exists, when the profile's config is null or blank, or when its
 * transport string differs from the requested variant.
 */
package tech.elrerex.android.transport.runtime

import tech.elrerex.android.backend.BackendProfileGateway
import tech.elrerex.android.transport.model.AndroidTransportVariant

class BackendAndroidRuntimeLaunchConfigProvider(
    private val backendProfileGateway: BackendProfileGateway,
) : AndroidRuntimeLaunchConfigProvider {
    override fun resolve(transportVariant: AndroidTransportVariant): AndroidRuntimeLaunchConfig? {
        val profile = backendProfileGateway.latestIssuedProfile() ?: return null
        // The when is exhaustive, so adding a variant fails compilation until that variant gets a
        // matching transport string.
        val expectedTransport = when (transportVariant) {
            AndroidTransportVariant.VLESS_REALITY -> "VLESS_REALITY"
            AndroidTransportVariant.VLESS_WS -> "VLESS_WS"
        }
        val renderedConfig = profile.clientConfigJson?.takeIf { it.isNotBlank() } ?: return null
        if (profile.transport != expectedTransport) return null

        // profileHost joins host and port, e.g. host h and port 443 give h:443.
        return AndroidRuntimeLaunchConfig(
            transportVariant = transportVariant,
            clientConfigJson = renderedConfig,
            deviceId = profile.deviceId,
            profileHost = "${profile.host}:${profile.port}",
        )
    }
}
