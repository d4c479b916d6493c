package tech.elrerex.android.transport.runtime.singbox

/** What to do after a failed data-plane verification. */
enum class FailedVerificationAction {
    /** The transport dialed upstream since the runtime started — verify one more time. */
    VERIFY_ONCE_MORE,

    /** No dial since start, no clock data, or the extra attempt is already spent — stop the tunnel. */
    STOP,
}
