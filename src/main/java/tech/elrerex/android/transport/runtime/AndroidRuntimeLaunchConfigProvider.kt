/*
 * Single-method lookup that gives the launch config for a transport variant, or null when none
 * exists.
 */
package tech.elrerex.android.transport.runtime

import tech.elrerex.android.transport.model.AndroidTransportVariant

fun interface AndroidRuntimeLaunchConfigProvider {
    /**
     * Supplies transport-specific runtime configuration.
     */
    fun resolve(transportVariant: AndroidTransportVariant): AndroidRuntimeLaunchConfig?
}
