/*
 * Coroutine context element that records timing for one profile request. Code holding the context
 * updates the public counters, and snapshot reports them along with whole milliseconds since
 * construction, so 2,500,000,000 ns elapsed reports 2500.
 */
package tech.elrerex.android.backend

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Per-request profile timing counters carried in the coroutine context. */
class ProfileRequestTrace : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ProfileRequestTrace>

    private val started = System.nanoTime()
    var httpAttempts = 0
    var httpMs = 0L
    var retryWaitMs = 0L

    fun snapshot(): Map<String, Any> = mapOf(
        "profilePreparationMs" to (System.nanoTime() - started) / 1_000_000,
        "profileHttpAttempts" to httpAttempts,
        "profileHttpMs" to httpMs,
        "profileRetryWaitMs" to retryWaitMs,
    )
}
