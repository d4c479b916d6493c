/*
 * Immutable value describing one subscription plan: price in rubles, device limit, allowed
 * platforms, trial days, renewal and premium flags, and optional localized text and region
 * coverage.
 */
package tech.elrerex.android.backend

/**
 * A plan built from only the first nine values gets sortOrder 0, null localized names and
 * highlight, empty description and region lists, and allRegions false.
 */
data class BackendPlan(
    val id: String,
    val code: String,
    val displayName: String,
    val deviceLimit: Int,
    val priceRub: Int,
    val allowedPlatforms: List<String>,
    val autoRenewable: Boolean,
    val trialDays: Int,
    val premiumAccess: Boolean,
    val sortOrder: Int = 0,
    val displayNameRu: String? = null,
    val displayNameEn: String? = null,
    val descriptionRu: List<String> = emptyList(),
    val descriptionEn: List<String> = emptyList(),
    val allRegions: Boolean = false,
    val regionCodes: List<String> = emptyList(),
    val highlight: String? = null
)
