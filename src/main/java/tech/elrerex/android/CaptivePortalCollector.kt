/*
 * Turns each captive-portal state into the banner's visibility: DETECTED shows the banner, while
 * CLEAR and UNKNOWN hide it.
 */
package tech.elrerex.android

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import tech.elrerex.android.transport.runtime.network.CaptivePortalState

internal class CaptivePortalCollector(
        private val activity: MainActivity
    ) : FlowCollector<CaptivePortalState> {
        override suspend fun emit(value: CaptivePortalState) {
            // With no banner held, the safe call drops the state and nothing changes.
            activity.captivePortalBanner?.visibility = when (value) {
                CaptivePortalState.DETECTED -> View.VISIBLE
                CaptivePortalState.CLEAR, CaptivePortalState.UNKNOWN -> View.GONE
            }
        }
    }
