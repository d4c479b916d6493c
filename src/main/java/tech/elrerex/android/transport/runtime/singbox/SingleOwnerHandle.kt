package tech.elrerex.android.transport.runtime.singbox

/**
 * A nullable, lock-guarded holder for a resource that must be owned by exactly one caller.
 * `take` hands the resource off to exactly one caller, so it can be released outside the
 * lock and two racing callers cannot both see the handle present and release it twice.
 */
internal class SingleOwnerHandle<T : Any> {
    private val lock = Any()
    private var value: T? = null

    fun isPresent(): Boolean = synchronized(lock) { value != null }

    /**
     * This replaces any held value without releasing it. onInstalled runs under the lock, so take
     * and isPresent wait until it returns.
     */
    fun install(resource: T, onInstalled: (T) -> Unit = {}) {
        synchronized(lock) {
            value = resource
            onInstalled(resource)
        }
    }

    /**
     * Reading and clearing happen atomically, so only one caller gets the resource and later
     * callers get null.
     */
    fun take(): T? = synchronized(lock) { value.also { value = null } }
}
