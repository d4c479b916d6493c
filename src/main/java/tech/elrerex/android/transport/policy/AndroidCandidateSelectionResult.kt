/*
 * Holds the chosen candidate (null when none are available), the avoided IDs and a reason code.
 */
package tech.elrerex.android.transport.policy

data class AndroidCandidateSelectionResult(
    val selectedCandidate: AndroidConnectCandidatePath?,
    val avoidedCandidateIds: List<String>,
    val selectionReason: String,
)
