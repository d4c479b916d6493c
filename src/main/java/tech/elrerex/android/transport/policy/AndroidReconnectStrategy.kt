/*
 * The four reconnect approaches selectStrategy can return, each with a fixed explanation string.
 */
package tech.elrerex.android.transport.policy

enum class AndroidReconnectStrategy {
    RECONNECT_SAME_PATH,
    RECONNECT_CLEAN_RESTART,
    RECONNECT_WITH_PROFILE_REFRESH,
    RECONNECT_WITH_TRANSPORT_FALLBACK,
}
