/*
 * Supplies the current wall-clock time in milliseconds as a no-argument function.
 */
package tech.elrerex.android.transport.orchestrator

private data object CurrentTimeMillisSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
