package tech.elrerex.android.backend

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Single-consumer queue for diagnostic events.
 *
 * Events are never delivered concurrently; each delivery runs under [timeoutMs]. At most
 * [capacity] events are buffered; new events are counted and dropped when that bound is reached.
 */
class DiagnosticEventQueue<T>(
    scope: CoroutineScope,
    capacity: Int = 64,
    private val timeoutMs: Long = BackendApiClientBudget.DIAGNOSTIC_TOTAL_TIMEOUT_MS,
    private val deliver: suspend (T) -> Unit,
) {
    private val channel = Channel<T>(capacity)
    private val dropped = AtomicLong()
    private val failed = AtomicLong()

    init {
        scope.launch {
            for (event in channel) {
                // The timeout catch must come before the rethrow, because
                // TimeoutCancellationException is a CancellationException. A slow delivery then
                // counts as failed, while cancelling the scope still ends the loop.
                try {
                    withTimeout(timeoutMs) { deliver(event) }
                } catch (_: TimeoutCancellationException) {
                    failed.incrementAndGet()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    failed.incrementAndGet()
                }
            }
        }
    }

    val droppedCount: Long get() = dropped.get()
    val failedCount: Long get() = failed.get()

    fun enqueue(event: T) {
        // trySend never suspends. When the buffer is full it fails, and the event is counted and
        // discarded.
        if (channel.trySend(event).isFailure) dropped.incrementAndGet()
    }
}
