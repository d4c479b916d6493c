package tech.elrerex.android.transport.runtime.singbox

/**
 * Turns a raw sing-box log into a short message suitable for showing on an error card.
 */
object RuntimeFailureDigest {
    /** Maximum digest length before truncation. */
    const val MAX_LENGTH = 400

    private const val MAX_INTERESTING_LINES = 4
    private const val MAX_TRAILING_LINES = 2

    /** Lines that carry an error keyword. */
    private val INTERESTING =
        Regex(
            """panic|fatal|FATAL|\bERROR\b|\bE \b|failed|refused|timed out|no such|""" +
                """permission denied|cannot|unable to|invalid""",
            RegexOption.IGNORE_CASE,
        )

    /** Per-connection dial noise that is normal steady-state traffic. */
    private val NOISE =
        Regex(
            """inbound packet connection|dns: exchanged|outbound connection to|""" +
                """inbound connection (from|to)|protect: fd=|updated available networks""",
            RegexOption.IGNORE_CASE,
        )

    // ANSI colour escape sequences.
    private val ANSI = Regex("\u001b\\[[0-9;]*[a-zA-Z]")

    // Leading `YYYY/MM/DD HH:MM:SS.mmm` timestamp of a log line.
    private val TIMESTAMP = Regex("""^\s*\d{4}/\d{2}/\d{2} [\d:.]+\s*""")

    /**
     * Reduce a raw log to a short, human-readable digest, or null when there is no
     * usable signal. Prefers lines that carry an error keyword; falls back to the
     * last couple of non-noise lines.
     */
    fun summarise(log: String?): String? {
        // A null log gives an empty list and so a null digest. ANSI codes and leading timestamps
        // are stripped before the noise filter, and lines left empty are dropped.
        val lines =
            log
                ?.lineSequence()
                ?.map { line -> line.replace(ANSI, "").replace(TIMESTAMP, "").trim() }
                ?.filter { line -> line.isNotEmpty() && !NOISE.containsMatchIn(line) }
                ?.toList()
                .orEmpty()
        if (lines.isEmpty()) return null
        val interesting = lines.filter { INTERESTING.containsMatchIn(it) }
        val picked =
            if (interesting.isNotEmpty()) {
                // Keeps the latest four keyword lines, in log order.
                interesting.takeLast(MAX_INTERESTING_LINES)
            } else {
                // For example, with ten kept lines and no keyword match, only the last two are
                // joined with " | ".
                lines.takeLast(MAX_TRAILING_LINES)
            }
        val joined = picked.joinToString(" | ") { it.replace(WHITESPACE, " ") }.trim()
        if (joined.isEmpty()) return null
        if (joined.length <= MAX_LENGTH) return joined
        // Prefer cutting on a word boundary near the limit.
        val cut = joined.take(MAX_LENGTH)
        val lastSpace = cut.lastIndexOf(' ')
        // Cuts at the last space only when it lies past index 340. Otherwise it hard-cuts at 400.
        // With the ellipsis the result is at most 401 characters.
        val trimmed = if (lastSpace > MAX_LENGTH - 60) cut.take(lastSpace) else cut
        return "$trimmed…"
    }

    /**
     * Object initialisation completes before summarise can run, so this is set even though it is
     * declared later.
     */
    private val WHITESPACE = Regex("\\s+")

    /**
     * True when the log carries no "sing-box started" banner; a missing or empty log
     * counts as never started.
     */
    fun neverStarted(log: String?): Boolean =
        log == null || !log.contains("sing-box started")
}
