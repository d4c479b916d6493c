package tech.elrerex.android.transport.runtime.health

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tech.elrerex.android.backend.BackendConfig

/**
 * Fires one outbound HTTP GET against the Cloudflare trace endpoint,
 * parses `loc=XX` from the response, compares it to the SIM country
 * ISO, and reports whether the tunnel looks bypassed (`loc` matches
 * the SIM country) or healthy (`loc` is somewhere else).
 *
 * **Timeouts:** total budget [PROBE_TIMEOUT_MS] (6 s), connection
 * timeout [CONNECT_TIMEOUT_MS] (3 s), read timeout [READ_TIMEOUT_MS] (3 s).
 */
class InternetHealthProbe(private val context: Context) {

    /**
     * Run the probe once.
     *
     * Returns [ProbeResult.Healthy] when the trace `loc` is *not*
     * the SIM country. Returns [ProbeResult.Failed] when `loc` matches
     * the SIM country. Returns [ProbeResult.Unknown] when the probe
     * couldn't run — no SIM country, trace endpoint unreachable or
     * timed out, or no `loc` field in the trace.
     */
    suspend fun probe(): ProbeResult = withContext(Dispatchers.IO) {
        val simCountry = simCountryIsoOrNull()
        if (simCountry.isNullOrBlank()) {
            Log.d(TAG, "no SIM country available — skipping probe (result=Unknown)")
            return@withContext ProbeResult.Unknown("no_sim_country")
        }

        val traceBody = fetchCloudflareTrace()
            ?: return@withContext ProbeResult.Unknown("trace_unreachable")

        val loc = parseTraceField(traceBody, "loc")
        // The IP is only used for reporting, so it may be null without changing the result.
        val ip = parseTraceField(traceBody, "ip")

        if (loc.isNullOrBlank()) {
            Log.d(TAG, "trace returned no loc field — result=Unknown")
            return@withContext ProbeResult.Unknown("no_loc_in_trace")
        }

        // Compared case-insensitively because simCountryIso is usually lowercase while the trace
        // gives uppercase, so "de" and "DE" count as a match.
        if (loc.equals(simCountry, ignoreCase = true)) {
            Log.w(TAG, "health_check_failed: exit loc=$loc matches SIM country=$simCountry " +
                    "(exit ip=$ip) — VPN appears to be bypassed")
            ProbeResult.Failed(exitLoc = loc, exitIp = ip)
        } else {
            Log.d(TAG, "health_check_ok: exit loc=$loc differs from SIM country=$simCountry")
            ProbeResult.Healthy
        }
    }

    /** TelephonyManager.simCountryIso, or null when unavailable or blank. */
    private fun simCountryIsoOrNull(): String? {
        // Null when the telephony service is absent, which leads to Unknown("no_sim_country").
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return null
        val iso = tm.simCountryIso
        return if (iso.isNullOrBlank()) null else iso
    }

    /**
     * Single GET over plain HTTP. Returns the body on a 2xx response,
     * or null on a non-2xx response, any failure, or timeout.
     */
    private suspend fun fetchCloudflareTrace(): String? {
        // Connect plus read timeouts (3 s + 3 s) add up to this 6 s budget, so a slow connect and
        // a slow read together still fit inside it. A timeout returns null, which the caller
        // reports as Unknown.
        return withTimeoutOrNull(PROBE_TIMEOUT_MS) {
            runCatching {
                val url = URL(TRACE_URL)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "ElreRex-HealthProbe/1.0")
                    // Asks intermediaries not to serve a cached trace, which could show an earlier
                    // exit location.
                    setRequestProperty("Cache-Control", "no-cache")
                }
                try {
                    val code = conn.responseCode
                    // Leaving here still runs the finally block, so the connection is disconnected
                    // on non-2xx responses as well.
                    if (code !in 200..299) return@runCatching null
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
            }.onFailure {
                Log.d(TAG, "trace fetch failed: ${it.message}")
            }.getOrNull()
        }
    }

    private fun parseTraceField(body: String, field: String): String? {
        // Only the first matching line counts, and the key must start the line. For example,
        // "loc=DE" gives "DE" after skipping the 3-character key plus '='.
        val line = body.lineSequence().firstOrNull { it.startsWith("$field=") } ?: return null
        return line.substring(field.length + 1).trim()
    }

    companion object {
        private const val TAG = "InternetHealthProbe"
        // A configured local backend (BackendConfig.localBaseUrl) answers the trace in place of 1.1.1.1.
        private val TRACE_URL = BackendConfig.localBaseUrl?.let { "$it/cdn-cgi/trace" } ?: "http://1.1.1.1/cdn-cgi/trace"
        private const val CONNECT_TIMEOUT_MS = 3_000
        private const val READ_TIMEOUT_MS = 3_000
        private const val PROBE_TIMEOUT_MS = 6_000L
    }
}
