/*
 * Outcome of registering an account, including whether email verification is still required.
 */
package tech.elrerex.android.backend

data class BackendRegisterResult(
    val userId: String,
    val email: String,
    val requiresEmailVerification: Boolean,
)
