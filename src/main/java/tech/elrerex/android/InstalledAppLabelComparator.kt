/*
 * Sorts installed-app entries by label, ignoring case.
 */
package tech.elrerex.android

internal class InstalledAppLabelComparator(
    private val locale: java.util.Locale
) : Comparator<MainActivity.InstalledAppEntry> {
    override fun compare(a: MainActivity.InstalledAppEntry, b: MainActivity.InstalledAppEntry): Int {
        // Lowercasing puts "apple" before "Banana", and labels that differ only by case compare
        // equal.
        return compareValues(a.label.lowercase(locale), b.label.lowercase(locale))
    }
}
