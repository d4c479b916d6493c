package tech.elrerex.android.connect

/**
 * Pure region-access rules.
 */
object RegionAccess {
    /**
     * Keys not in [allowedCodes] (compared case-insensitively) are locked.
     * A null/empty allowed list locks nothing.
     */
    fun lockedKeys(allKeys: List<String>, allowedCodes: List<String>?): Set<String> {
        if (allowedCodes.isNullOrEmpty()) return emptySet()
        // Allowed codes are trimmed and lowercased, but keys are only lowercased, so a key with
        // surrounding spaces counts as locked.
        val allowed = allowedCodes.map { it.trim().lowercase() }.toSet()
        // Duplicate keys collapse into one entry.
        return allKeys.filter { it.lowercase() !in allowed }.toSet()
    }

    /** Keys that are not locked, preserving their original order. */
    fun usableKeys(allKeys: List<String>, locked: Set<String>): List<String> =
        allKeys.filter { it !in locked }

    /** Picker order: usable first, then locked. */
    fun pickerOrder(allKeys: List<String>, locked: Set<String>): List<String> =
        allKeys.filter { it !in locked } + allKeys.filter { it in locked }
}
