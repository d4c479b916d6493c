package tech.elrerex.android.transport.runtime.health

/**
 * Result of a single health probe.
 *
 * Three outcomes:
 *   - [Healthy]: the trace `loc` differs from the SIM country.
 *   - [Failed]: the trace `loc` equals the SIM country; carries the
 *     exit location and, if present, the exit IP.
 *   - [Unknown]: the probe couldn't run; [Unknown.reason] says why.
 */
sealed class ProbeResult {
    data object Healthy : ProbeResult()
    /**
     * exitIp is null when the trace had no ip line.
     */
    data class Failed(val exitLoc: String, val exitIp: String?) : ProbeResult()
    /**
     * The reason is "no_sim_country", "trace_unreachable" or "no_loc_in_trace".
     */
    data class Unknown(val reason: String) : ProbeResult()
}
