package tech.elrerex.android.connect

/**
 * Region refusal signals carried on connect 403 responses.
 */
object RegionRefusal {
    const val ERROR_CODE = "REGION_NOT_ALLOWED"

    private const val LEGACY_MESSAGE_FRAGMENT = "region is not allowed"

    fun matches(statusCode: Int, errorCode: String?, message: String?): Boolean {
        // Only a 403 can be a region refusal, whatever the body says.
        if (statusCode != 403) return false
        if (errorCode == ERROR_CODE) return true
        // Falls back to the message text when the error code is absent or differs. A null message
        // gives false.
        return message?.contains(LEGACY_MESSAGE_FRAGMENT, ignoreCase = true) == true
    }

    /** First region key other than [refusedKey] (case-insensitive); null when nothing else exists. */
    fun pickAlternative(availableKeys: List<String>, refusedKey: String): String? =
        availableKeys.firstOrNull { !it.equals(refusedKey, ignoreCase = true) }
}
