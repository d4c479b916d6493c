/*
 * Declares five runtime state constants: IDLE, STARTING, CONNECTED, STOPPED and UNKNOWN.
 */
package tech.elrerex.android.transport.model

enum class AndroidRuntimeStateSummary {
    IDLE,
    STARTING,
    CONNECTED,
    STOPPED,
    UNKNOWN,
}
