/*
 * Runs a blocking read on the IO dispatcher and suspends until it returns a value or throws. The
 * connection is disconnected both when the read ends and when the caller cancels.
 */
package tech.elrerex.android.backend

import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> cancellableHttpCall(connection: HttpURLConnection, read: () -> T): T {
    return suspendCancellableCoroutine { continuation ->
        val job = CoroutineScope(Dispatchers.IO).launch {
            try {
                // The isActive checks skip resuming a continuation that was already cancelled.
                if (continuation.isActive) continuation.resume(read())
            } catch (e: Exception) {
                if (continuation.isActive) continuation.resumeWithException(e)
            } finally {
                connection.disconnect()
            }
        }
        // Disconnecting unblocks a read that is still in progress.
        continuation.invokeOnCancellation {
            // The job runs in its own scope rather than the caller's, so only this handler stops
            // it when the caller is cancelled.
            job.cancel()
            connection.disconnect()
        }
    }
}
