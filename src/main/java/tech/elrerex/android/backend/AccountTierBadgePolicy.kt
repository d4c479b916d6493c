package tech.elrerex.android.backend

import java.util.Locale

/**
 * Pure decision helper for the account-chip tier badge and its catalogue copy.
 *
 * Early-access mode short-circuits every tier and also wins over TRIAL.
 *
 * Tier precedence: EARLY_ACCESS > TRIAL > PRO_10 > PRO_5 > PREMIUM > FREE > UNKNOWN.
 */
object AccountTierBadgePolicy {
    fun decide(
        hasBootstrap: Boolean,
        isEarlyAccessMode: Boolean,
        tierRaw: String?,
        statusRaw: String?,
    ): AccountBadge {
        // Without bootstrap data nothing is known, so even early-access mode yields UNKNOWN.
        if (!hasBootstrap) return AccountBadge.UNKNOWN
        if (isEarlyAccessMode) return AccountBadge.EARLY_ACCESS

        // Locale.ROOT keeps uppercasing stable, e.g. a Turkish locale would otherwise turn "trial"
        // into a non-matching string.
        val tier = tierRaw?.uppercase(Locale.ROOT).orEmpty()
        val status = statusRaw?.uppercase(Locale.ROOT).orEmpty()
        // Order matters because substring checks overlap: "PRO_10_TRIAL" yields TRIAL,
        // "PREMIUM_PRO_5" yields PRO_5.
        return when {
            status == "TRIAL" || tier.contains("TRIAL") -> AccountBadge.TRIAL
            tier.contains("PRO_10") || tier == "PRO10" -> AccountBadge.PRO_10
            tier.contains("PRO_5") || tier == "PRO5" || tier == "PRO" -> AccountBadge.PRO_5
            tier.contains("PREMIUM") -> AccountBadge.PREMIUM
            // Only an exact FREE matches; null, empty and unrecognised tiers fall to UNKNOWN.
            tier == "FREE" -> AccountBadge.FREE
            else -> AccountBadge.UNKNOWN
        }
    }

    /**
     * Returns null for UNKNOWN, EARLY_ACCESS and TRIAL so callers can show their
     * own fallback. Otherwise returns the trimmed label in the preferred language,
     * falling back to the other language when the preferred one is missing.
     */
    fun catalogueLabel(
        badge: AccountBadge,
        labelRu: String?,
        labelEn: String?,
        isRussian: Boolean,
    ): String? {
        if (badge == AccountBadge.UNKNOWN || badge == AccountBadge.EARLY_ACCESS || badge == AccountBadge.TRIAL) {
            return null
        }
        // Blank labels count as missing, so the other language is used instead.
        val ru = labelRu?.trim()?.ifEmpty { null }
        val en = labelEn?.trim()?.ifEmpty { null }
        return if (isRussian) ru ?: en else en ?: ru
    }

    /**
     * Every badge except FREE and UNKNOWN counts as premium.
     */
    fun isPremium(badge: AccountBadge): Boolean = when (badge) {
        AccountBadge.EARLY_ACCESS,
        AccountBadge.TRIAL,
        AccountBadge.PRO_10,
        AccountBadge.PRO_5,
        AccountBadge.PREMIUM,
        -> true
        AccountBadge.FREE, AccountBadge.UNKNOWN -> false
    }
}
