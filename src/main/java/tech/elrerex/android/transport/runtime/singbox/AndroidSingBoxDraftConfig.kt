/*
 * Holds one generated sing-box JSON config alongside the transport variant, server endpoint,
 * effective MTU and network class it was built for.
 */
package tech.elrerex.android.transport.runtime.singbox

import tech.elrerex.android.transport.model.AndroidTransportVariant

data class AndroidSingBoxDraftConfig(
    val transportVariant: AndroidTransportVariant,
    val serverAddress: String,
    val serverPort: Int,
    val effectiveMtu: Int,
    val networkClass: AndroidNetworkConditionSnapshot.NetworkClass,
    val json: String,
)
