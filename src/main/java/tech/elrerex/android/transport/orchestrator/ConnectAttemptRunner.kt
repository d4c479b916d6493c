/*
 * Runs one connect block at a time and lets a stop request cancel that block and then run its own
 * block under the same mutex. A run returns without doing anything if a stop is pending or another
 * run holds the mutex. A stop raises a counter, cancels the active job, waits for the mutex, and
 * lowers the counter at the end.
 */
package tech.elrerex.android.transport.orchestrator

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectAttemptRunner {
    private val mutex = Mutex()
    private val control = Any()
    private val stopping = AtomicInteger()
    @Volatile
    private var active: Job? = null

    fun isRunning(): Boolean = active != null

    suspend fun run(block: suspend () -> Unit) {
        coroutineScope {
            // tryLock is used instead of lock, so a second run that overlaps the first returns at
            // once rather than queuing.
            if (stopping.get() != 0 || !mutex.tryLock()) {
                return@coroutineScope
            }
            var ownedChild: Job? = null
            try {
                if (stopping.get() != 0) {
                    return@coroutineScope
                }
                val child = launch(start = CoroutineStart.LAZY) { block() }
                ownedChild = child
                // This check happens under control, the same lock stop uses. A stop that arrives
                // after tryLock either makes this branch cancel the child, or finds the child in
                // active and cancels it.
                val started = synchronized(control) {
                    if (stopping.get() != 0) {
                        child.cancel()
                        false
                    } else {
                        active = child
                        true
                    }
                }
                if (started) {
                    child.start()
                    child.join()
                }
            } finally {
                // With NonCancellable, the child is joined and the mutex is unlocked even when the
                // caller has been cancelled.
                withContext(NonCancellable) {
                    ownedChild?.cancelAndJoin()
                }
                active = null
                mutex.unlock()
            }
        }
    }

    fun cancel() {
        active?.cancel()
    }

    // While a stop is pending, new run attempts are refused.
    suspend fun stop(shouldStop: () -> Boolean = { true }, block: suspend () -> Unit) {
        // The counter is raised inside control so that any run checking after this point refuses
        // to start. If shouldStop returns false, the counter is lowered again and stop returns
        // without cancelling anything.
        val child = synchronized(control) {
            stopping.incrementAndGet()
            if (!shouldStop()) {
                stopping.decrementAndGet()
                return
            }
            active
        }
        try {
            child?.cancelAndJoin()
            mutex.withLock { block() }
        } finally {
            stopping.decrementAndGet()
        }
    }
}
