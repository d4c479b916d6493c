/*
 * Describes one connect path: its ID, transport variant, optional region and node, and flags for a
 * profile refresh or a clean runtime restart, both off by default.
 */
package tech.elrerex.android.transport.policy

import tech.elrerex.android.transport.model.AndroidTransportVariant

data class AndroidConnectCandidatePath(
    val candidateId: String,
    val transportVariant: AndroidTransportVariant,
    val regionId: String? = null,
    val nodeId: String? = null,
    val requiresProfileRefresh: Boolean = false,
    val requiresCleanRuntimeRestart: Boolean = false,
)
