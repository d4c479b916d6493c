/*
 * Suspends while collecting captive-portal states from the shared bus, and each state updates the
 * activity's banner.
 */
package tech.elrerex.android

import tech.elrerex.android.transport.runtime.network.NetworkChangeEventBus

internal suspend fun MainActivity.observeCaptivePortalState() {
        NetworkChangeEventBus.captivePortalState
            .collect(CaptivePortalCollector(this))
    }
