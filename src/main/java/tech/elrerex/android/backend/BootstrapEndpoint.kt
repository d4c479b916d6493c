/*
 * One pool endpoint; when stored values are missing, getBootstrapPool fills label with
 * endpoint-<index> and priority with 100.
 */
package tech.elrerex.android.backend

data class BootstrapEndpoint(
    val url: String,
    val label: String,
    val priority: Int,
)
