package tech.elrerex.android.backend

// Orders bootstrap endpoints by priority, highest first.
class BootstrapPriorityDescendingComparator : Comparator<BootstrapEndpoint> {
    override fun compare(a: BootstrapEndpoint, b: BootstrapEndpoint): Int {
        // Swapping b and a reverses natural order; equal priorities return zero.
        return compareValues(b.priority, a.priority)
    }
}
