/*
 * Holds the session token, which is required, plus an optional user id and email.
 */
package tech.elrerex.android.backend

data class BackendSession(
    val sessionToken: String,
    val userId: String? = null,
    val email: String? = null,
)
