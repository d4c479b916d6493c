/*
 * Holds the names of four policies: adaptive, retry, reconnect and candidate selection. baseline()
 * returns a fixed set of these names, and because this is a data class, copy can replace
 * individual entries.
 */
package tech.elrerex.android.transport.policy

data class AndroidTransportPolicySet(
    val adaptivePolicyName: String,
    val retryPolicyName: String,
    val reconnectPolicyName: String,
    val candidateSelectionPolicyName: String,
) {
    companion object {
        fun baseline(): AndroidTransportPolicySet {
            return AndroidTransportPolicySet(
                adaptivePolicyName = "baseline_adaptive_policy",
                retryPolicyName = "baseline_retry_policy",
                reconnectPolicyName = "baseline_reconnect_policy",
                candidateSelectionPolicyName = "baseline_candidate_selection_policy",
            )
        }
    }
}
