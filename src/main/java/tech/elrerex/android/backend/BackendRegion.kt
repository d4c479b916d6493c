/*
 * Describes a selectable server region with its availability, premium flag, optional localized
 * city and country names, flag, and expected ping and speed.
 */
package tech.elrerex.android.backend

data class BackendRegion(
    val code: String,
    val name: String,
    val isActive: Boolean,
    val isPremium: Boolean,
    val cityRu: String? = null,
    val cityEn: String? = null,
    val countryRu: String? = null,
    val countryEn: String? = null,
    val flagEmoji: String? = null,
    val expectedPingMs: Int? = null,
    val expectedSpeedMbps: Int? = null,
)
