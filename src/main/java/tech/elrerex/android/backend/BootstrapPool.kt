/*
 * A revision string with its endpoints; a blank stored revision reads back as "unknown".
 */
package tech.elrerex.android.backend

data class BootstrapPool(
    val revision: String,
    val endpoints: List<BootstrapEndpoint>,
)
