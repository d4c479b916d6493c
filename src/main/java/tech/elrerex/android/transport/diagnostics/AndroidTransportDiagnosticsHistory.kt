package tech.elrerex.android.transport.diagnostics

/**
 * The most recent diagnostics snapshots, oldest first. Recorded from several coroutines, so every
 * access is synchronized; the oldest entry is dropped once [capacity] is reached.
 */
class AndroidTransportDiagnosticsHistory(
    private val capacity: Int = 50,
) {
    private val snapshots = ArrayDeque<AndroidConnectDiagnosticsSnapshot>()

    @Synchronized
    fun record(snapshot: AndroidConnectDiagnosticsSnapshot) {
        snapshots.addLast(snapshot)
        while (snapshots.size > capacity) snapshots.removeFirst()
    }

    @Synchronized
    fun all(): List<AndroidConnectDiagnosticsSnapshot> = snapshots.toList()
}
