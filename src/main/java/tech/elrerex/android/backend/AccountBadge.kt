/*
 * Account-chip tier badges that AccountTierBadgePolicy.decide picks from raw tier and status.
 */
package tech.elrerex.android.backend

enum class AccountBadge {
    EARLY_ACCESS,
    TRIAL,
    PRO_10,
    PRO_5,
    PREMIUM,
    FREE,
    UNKNOWN,
}
