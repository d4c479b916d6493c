/*
 * Holds a shortcut's package names, Russian and English labels, fallback URL and icon, and picks a
 * label by device language.
 */
package tech.elrerex.android

import androidx.annotation.DrawableRes
import java.util.Locale

data class FavoriteAppShortcut(
    val packageNames: List<String>,
    val labelRu: String,
    val labelEn: String,
    val fallbackUrl: String,
    @DrawableRes val fallbackIconRes: Int
) {
    /**
     * Only language "ru", matched case-insensitively, gets labelRu; any other language, such as
     * "de", gets labelEn.
     */
    fun label(deviceLocale: Locale): String =
        if (deviceLocale.language.equals("ru", ignoreCase = true)) labelRu else labelEn
}
