/*
 * Immutable result holding a payment id, confirmation address and whole-ruble amount.
 */
package tech.elrerex.android.backend

data class BackendCheckoutResult(
    val paymentId: String,
    val confirmationUrl: String,
    val amountRub: Int
)
