/*
 * Immutable value grouping account, entitlement, region and device fields in one object; data
 * class equality and copy cover every listed field.
 */
package tech.elrerex.android.backend

/**
 * Timestamps stay as unparsed strings, and the last five fields have defaults, so callers may omit
 * them.
 */
data class BackendBootstrap(
    val userId: String?,
    val email: String?,
    val entitlementsTier: String?,
    val entitlementsStatus: String?,
    val premiumAccess: Boolean,
    val canIssueProfile: Boolean,
    val allowedRegionCodes: List<String>,
    val trialEndsAt: String?,
    val subscriptionEndsAt: String?,
    val devices: List<BackendDevice>,
    val activeProfileSummary: String?,
    val isAnonymous: Boolean = false,
    val isEarlyAccessMode: Boolean = false,
    val sessionExpiresAt: String? = null,
    /** Backend-declared plan label (RU). */
    val planLabelRu: String? = null,
    val planLabelEn: String? = null,
    /** Backend plan code. */
    val planCode: String? = null
)
