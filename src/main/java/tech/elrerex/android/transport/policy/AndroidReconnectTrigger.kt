/*
 * Causes of a reconnect; classifyTrigger infers only three of these by itself.
 */
package tech.elrerex.android.transport.policy

enum class AndroidReconnectTrigger {
    MANUAL_RECONNECT,
    RUNTIME_LOST_AFTER_CONNECTED,
    POST_FAIL_RETRY_ENTRY,
    SESSION_REFRESH_RECONNECT,
    NETWORK_CHANGED,
    UNKNOWN_RECONNECT_TRIGGER,
}
