package tech.elrerex.android.transport.diagnostics

/**
 * Makes failure text and network facts safe to send to the backend: nothing that identifies the
 * user, the device or the server leaves in it.
 */
object DiagnosticFailureText {
    const val MAX_LENGTH = 300

    private val REPLACEMENTS = listOf(
        Regex("""[a-zA-Z][a-zA-Z0-9+.-]*://\S+""") to "<url>",
        Regex("""[\w.+-]+@[\w-]+(\.[\w-]+)+""") to "<email>",
        Regex("""\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\b""") to "<uuid>",
        Regex("""\[?\b[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{0,4}){2,7}\b\]?(:\d{1,5})?""") to "<ip>",
        Regex("""\b\d{1,3}(\.\d{1,3}){3}(:\d{1,5})?\b""") to "<ip>",
        Regex("""\b([a-zA-Z0-9-]+\.)+[a-zA-Z]{2,}:\d{1,5}\b""") to "<host>",
        Regex("""(?=[\w+/=-]*\d)(?=[\w+/=-]*[A-Za-z])[\w+/=-]{24,}""") to "<token>",
        Regex("""\s+""") to " ",
    )

    /** Null or blank gives null; otherwise the masked text, whitespace collapsed, at most [MAX_LENGTH] chars. */
    fun sanitize(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val masked = REPLACEMENTS.fold(raw) { text, (pattern, replacement) -> text.replace(pattern, replacement) }.trim()
        return masked.take(MAX_LENGTH).ifBlank { null }
    }

    /**
     * The coarse class of a NetworkFingerprintProvider fingerprint ("wifi[:gateway]",
     * "cell[:operator]", "eth[:iface]"), without the gateway or operator; null for "unknown".
     */
    fun networkClassOf(fingerprint: String): String? =
        fingerprint.substringBefore(':').trim().lowercase().takeIf { it.isNotEmpty() && it != "unknown" }
}
