/*
 * Named event with an optional operation id, whose timestamp defaults to wall-clock milliseconds
 * at construction.
 */
package tech.elrerex.android.transport.model

data class TransportLifecycleEvent(
    val name: String,
    val operationId: String? = null,
    val occurredAtEpochMs: Long = System.currentTimeMillis(),
)
