package tech.elrerex.android.transport.runtime.singbox

/** Outcome of the check whether a runtime should publish CONNECTED. */
enum class ConnectedPublishDecision {
    /** Current generation with its service present, not yet published — publish CONNECTED. */
    PUBLISH,

    /** A newer generation superseded this check, or the service is gone — publish nothing. */
    SKIP_SUPERSEDED,

    /** Already published for this runtime — don't re-emit. */
    SKIP_ALREADY_PUBLISHED,
}
