/*
 * Holds the process-wide list of selectable home cities. It starts with the two fallback entries
 * and can be replaced from cached codes or from backend regions. A replacement happens only when
 * it yields at least one city, so the list is never empty. The field is volatile, so readers on
 * any thread see the latest list.
 */
package tech.elrerex.android

import java.util.Locale
import tech.elrerex.android.backend.BackendRegion

object HomeCityRegistry {
    @Volatile
    var availableCities: List<HomeCityExperience> = HomeCityExperience.fallbackDefaults
        private set

    /**
     * Inactive regions are dropped, and regions that cannot be fully labelled are skipped.
     */
    fun applyBackendRegions(regions: List<BackendRegion>) {
        val mapped = regions
            .filter { it.isActive }
            .mapNotNull(::buildFromBackend)
        if (mapped.isNotEmpty()) {
            availableCities = mapped
        }
    }

    /**
     * Codes missing from the hardcoded table are ignored.
     */
    fun seedFromCache(cachedCodes: List<String>) {
        if (cachedCodes.isEmpty()) return
        val mapped = cachedCodes.mapNotNull { HomeCityExperience.displayForCode(it) }
        if (mapped.isNotEmpty()) {
            availableCities = mapped
        }
    }

    /**
     * Backend fields override table values, and a missing label or flag from both sources rejects
     * the region. For example, code "FI" with no fields yields a Helsinki entry keyed "fi".
     * Without any ping or speed data, the defaults are 20 and 180.
     */
    private fun buildFromBackend(region: BackendRegion): HomeCityExperience? {
        val hardcoded = HomeCityExperience.displayForCode(region.code)
        return HomeCityExperience(
            key = region.code.lowercase(Locale.ROOT),
            cityRu = region.cityRu ?: hardcoded?.cityRu ?: return null,
            cityEn = region.cityEn ?: hardcoded?.cityEn ?: return null,
            countryRu = region.countryRu ?: hardcoded?.countryRu ?: return null,
            countryEn = region.countryEn ?: hardcoded?.countryEn ?: return null,
            flagEmoji = region.flagEmoji ?: hardcoded?.flagEmoji ?: return null,
            pingMs = region.expectedPingMs ?: hardcoded?.pingMs ?: 20,
            speedMbps = region.expectedSpeedMbps ?: hardcoded?.speedMbps ?: 180,
        )
    }
}
