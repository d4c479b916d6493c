package tech.elrerex.android.transport.runtime.singbox

import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object SelfCheckRace {

    /**
     * One endpoint probe. [run] is blocking: it must return a diagnostic error
     * string on failure or null on success. It must bound its own network time.
     */
    class Probe(val name: String, val run: () -> String?)

    private class Outcome(val name: String, val error: String?)

    /** Head start given to the first (preferred) probe before siblings launch. */
    const val DEFAULT_STAGGER_MS = 300L

    /**
     * Race [probes], returning the first success, i.e. null — or, when every
     * probe fails within [overallTimeoutMs], a diagnostic error string listing
     * each `name=error`; if nothing finished in time, a timeout string.
     *
     * [overallTimeoutMs] is one shared deadline for all probes. The executor is
     * shut down via [ExecutorService.shutdownNow], which best-effort interrupts
     * the stragglers.
     */
    fun firstSuccess(
        probes: List<Probe>,
        staggerMs: Long = DEFAULT_STAGGER_MS,
        overallTimeoutMs: Long,
        // Production uses a daemon-thread pool.
        executorFactory: (Int) -> ExecutorService = { size ->
            Executors.newFixedThreadPool(size) { runnable ->
                Thread(runnable, "elrerex-selfcheck-probe").apply { isDaemon = true }
            }
        },
    ): String? {
        // An empty list returns an error string rather than null, because null means a probe
        // succeeded.
        if (probes.isEmpty()) return "no_probes_configured"

        // One thread per probe, so the head probe still running past its head start never delays a
        // sibling's start.
        val executor = executorFactory(probes.size)
        // Failures keep their completion order. A duplicate probe name overwrites the earlier
        // entry.
        val failures = LinkedHashMap<String, String>()
        try {
            val completion = ExecutorCompletionService<Outcome>(executor)
            // The deadline is fixed before the head start, so the stagger counts against the
            // budget. With a 300 ms stagger and a 2000 ms timeout, the siblings get at most about
            // 1700 ms.
            val deadlineNs = System.nanoTime() + overallTimeoutMs * 1_000_000L
            var outstanding = 0

            fun submit(probe: Probe) {
                completion.submit {
                    // A thrown exception becomes that probe's error text, using its message or
                    // else its simple class name, so it never reaches the caller.
                    Outcome(
                        name = probe.name,
                        error = runCatching { probe.run() }
                            .getOrElse { it.message ?: it.javaClass.simpleName },
                    )
                }
                outstanding++
            }

            // Phase 1: launch the preferred probe alone, then give it the
            // head-start window to win before any sibling dials.
            submit(probes.first())
            // A head probe still running after the stagger stays outstanding and races the
            // siblings in phase 3. The wait is clamped at zero because the deadline may already
            // have passed.
            completion.poll(minOf(staggerMs, remainingMs(deadlineNs)).coerceAtLeast(0L), TimeUnit.MILLISECONDS)?.get()?.let { head ->
                outstanding--
                if (head.error == null) return null
                failures[head.name] = head.error
            }

            // Phase 2: launch the siblings.
            probes.drop(1).forEach { submit(it) }

            // Phase 3: one shared deadline for whatever is outstanding.
            while (outstanding > 0) {
                val waitMs = remainingMs(deadlineNs)
                if (waitMs <= 0) break
                // A null result means the deadline passed with probes still running. Those probes
                // are left out of the failure list.
                val outcome = completion.poll(waitMs, TimeUnit.MILLISECONDS)?.get() ?: break
                outstanding--
                if (outcome.error == null) return null
                failures[outcome.name] = outcome.error
            }
        } finally {
            // This also runs on the early success returns, so losing probes are interrupted either
            // way.
            executor.shutdownNow()
        }

        // No finished failures means every probe was still running at the deadline.
        if (failures.isEmpty()) return "self_check_timed_out_after_${overallTimeoutMs}ms"
        return failures.entries.joinToString("; ") { (name, error) -> "$name=$error" }
    }

    /**
     * Integer division truncates, so under 1 ms left reads as 0 and counts as expired.
     */
    private fun remainingMs(deadlineNs: Long): Long =
        (deadlineNs - System.nanoTime()) / 1_000_000L
}
