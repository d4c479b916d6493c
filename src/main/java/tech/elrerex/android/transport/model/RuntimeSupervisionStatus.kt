/*
 * Supervision status is exactly one of three constants: INACTIVE, ACTIVE or LOST.
 */
package tech.elrerex.android.transport.model

enum class RuntimeSupervisionStatus {
    INACTIVE,
    ACTIVE,
    LOST,
}
