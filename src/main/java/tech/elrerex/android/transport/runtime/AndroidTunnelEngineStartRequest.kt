/*
 * Carries what a tunnel engine needs to start: the open TUN descriptor, transport variant and
 * client configuration JSON.
 */
package tech.elrerex.android.transport.runtime

import android.os.ParcelFileDescriptor
import tech.elrerex.android.transport.model.AndroidTransportVariant

data class AndroidTunnelEngineStartRequest(
    val tunInterface: ParcelFileDescriptor,
    val transportVariant: AndroidTransportVariant,
    val clientConfigJson: String,
    val profileDeviceId: String? = null,
    val profileHost: String? = null,
)
