/*
 * Describes a home city option with Russian and English labels, a flag and expected ping and speed
 * figures. The companion holds a fixed table of six entries keyed by lowercase code. The table
 * supplies the two fallback entries and, through displayForCode, the values HomeCityRegistry uses
 * to fill gaps in backend data. defaults, default() and byKey read the registry's current list
 * rather than the table, so their results change whenever the registry is updated.
 */
package tech.elrerex.android

import java.util.Locale

data class HomeCityExperience(
    val key: String,
    val cityRu: String,
    val cityEn: String,
    val countryRu: String,
    val countryEn: String,
    val flagEmoji: String,
    val pingMs: Int,
    val speedMbps: Int,
) {
    /**
     * Russian is chosen only for language "ru", in any case. Every other locale, such as "de",
     * gets the English label.
     */
    fun cityLabel(deviceLocale: Locale): String = if (deviceLocale.isRussian()) cityRu else cityEn

    fun countryLabel(deviceLocale: Locale): String = if (deviceLocale.isRussian()) countryRu else countryEn

    companion object {
        /**
         * Each map key equals its entry's key field. Lookups lowercase the code before matching.
         */
        private val displayByCode: Map<String, HomeCityExperience> = mapOf(
            "se" to HomeCityExperience(
                key = "se",
                cityRu = "Стокгольм",
                cityEn = "Stockholm",
                countryRu = "Швеция",
                countryEn = "Sweden",
                flagEmoji = "\uD83C\uDDF8\uD83C\uDDEA",
                pingMs = 22,
                speedMbps = 200,
            ),
            "pl" to HomeCityExperience(
                key = "pl",
                cityRu = "Варшава",
                cityEn = "Warsaw",
                countryRu = "Польша",
                countryEn = "Poland",
                flagEmoji = "\uD83C\uDDF5\uD83C\uDDF1",
                pingMs = 18,
                speedMbps = 171,
            ),
            "ru" to HomeCityExperience(
                key = "ru",
                cityRu = "Москва",
                cityEn = "Moscow",
                countryRu = "Россия",
                countryEn = "Russia",
                flagEmoji = "\uD83C\uDDF7\uD83C\uDDFA",
                pingMs = 12,
                speedMbps = 183,
            ),
            "de" to HomeCityExperience(
                key = "de",
                cityRu = "Франкфурт",
                cityEn = "Frankfurt",
                countryRu = "Германия",
                countryEn = "Germany",
                flagEmoji = "\uD83C\uDDE9\uD83C\uDDEA",
                pingMs = 28,
                speedMbps = 190,
            ),
            "fi" to HomeCityExperience(
                key = "fi",
                cityRu = "Хельсинки",
                cityEn = "Helsinki",
                countryRu = "Финляндия",
                countryEn = "Finland",
                flagEmoji = "\uD83C\uDDEB\uD83C\uDDEE",
                pingMs = 20,
                speedMbps = 180,
            ),
            "nl" to HomeCityExperience(
                key = "nl",
                cityRu = "Амстердам",
                cityEn = "Amsterdam",
                countryRu = "Нидерланды",
                countryEn = "Netherlands",
                flagEmoji = "\uD83C\uDDF3\uD83C\uDDF1",
                pingMs = 24,
                speedMbps = 185,
            ),
        )

        /**
         * This is the registry's starting list. It must be declared after displayByCode because
         * companion properties initialize in order, and getValue throws if "se" or "pl" is missing
         * from the table.
         */
        val fallbackDefaults: List<HomeCityExperience> = listOf(
            displayByCode.getValue("se"),
            displayByCode.getValue("pl"),
        )

        val defaults: List<HomeCityExperience> get() = HomeCityRegistry.availableCities
        /**
         * first() would throw on an empty list, but the registry only ever assigns non-empty
         * lists.
         */
        fun default(): HomeCityExperience = HomeCityRegistry.availableCities.first()

        /**
         * An unknown key falls back to the first city. With the fallback list, byKey("xx") returns
         * Stockholm.
         */
        fun byKey(key: String): HomeCityExperience =
            HomeCityRegistry.availableCities.firstOrNull { it.key == key } ?: HomeCityRegistry.availableCities.first()

        /**
         * "SE" matches "se". Codes not in the table return null.
         */
        internal fun displayForCode(code: String): HomeCityExperience? = displayByCode[code.lowercase(Locale.ROOT)]

        /**
         * Only the language subtag is compared, so both "ru-RU" and "ru-BY" count as Russian.
         */
        private fun Locale.isRussian(): Boolean = language.equals("ru", ignoreCase = true)
    }
}
