/*
 * Immutable title and detail text with flags for whether connecting and disconnecting are allowed.
 */
package tech.elrerex.android.transport.model

data class AndroidTransportPresentationState(
    val title: String,
    val detail: String,
    val canConnect: Boolean,
    val canDisconnect: Boolean,
)
