/*
 * Waits two seconds, runs the internet probe once, and then shows the health-check banner only if
 * the probe failed.
 */
package tech.elrerex.android

import android.view.View
import kotlinx.coroutines.delay
import tech.elrerex.android.transport.runtime.health.InternetHealthProbe
import tech.elrerex.android.transport.runtime.health.ProbeResult

internal suspend fun MainActivity.runHealthCheckProbe(probe: InternetHealthProbe) {
        // Brief delay before the health check
        delay(2_000)
        val result = probe.probe()
        // Any other result hides the banner, and with no banner nothing changes.
        healthCheckBanner?.visibility = when (result) {
            is ProbeResult.Failed -> View.VISIBLE
            else -> View.GONE
        }
    }
