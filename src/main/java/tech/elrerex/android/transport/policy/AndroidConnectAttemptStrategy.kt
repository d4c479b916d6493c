/*
 * Names the five kinds of connect attempt, from primary to forced clean start.
 */
package tech.elrerex.android.transport.policy

enum class AndroidConnectAttemptStrategy {
    PRIMARY,
    RETRY_PRIMARY,
    POST_FAIL_CLEAN_RETRY,
    FORCED_CLEAN_START,
    RECONNECT_PRIMARY,
}
