/*
 * Bundles a transport variant with its client JSON and optional device and host values for
 * launching.
 */
package tech.elrerex.android.transport.runtime

import tech.elrerex.android.transport.model.AndroidTransportVariant

data class AndroidRuntimeLaunchConfig(
    val transportVariant: AndroidTransportVariant,
    val clientConfigJson: String,
    val deviceId: String? = null,
    val profileHost: String? = null,
)
