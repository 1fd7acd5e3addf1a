/*
 * Turns arbitrary text into a single-line label. It trims the text, replaces control characters
 * with underscores, collapses whitespace runs to one space and cuts the result at maxLength,
 * falling back to "unknown".
 */
package telemetry2

internal object TextSanitizer {
    fun sanitize(maxLength: Int, input: String?): String {
        // Null, blank text or a non-positive limit all give "unknown".
        if (input.isNullOrBlank() || maxLength <= 0) {
            return "unknown"
        }
        val builder = StringBuilder(minOf(input.length, maxLength))
        var previousWasWhitespace = false
        input.trim().forEach { character ->
            if (builder.length >= maxLength) {
                return@forEach
            }
            when {
                // Control characters such as a newline become '_' but still count as whitespace
                // for the next step, so "a\n b" gives "a_b".
                character.isISOControl() -> builder.append('_')
                character.isWhitespace() -> {
                    if (!previousWasWhitespace) {
                        builder.append(' ')
                    }
                }
                else -> builder.append(character)
            }
            previousWasWhitespace = character.isWhitespace()
        }
        // The final trim drops a trailing space left by the cut; if nothing remains, the result is
        // "unknown".
        return builder.toString().trim().ifEmpty { "unknown" }
    }
}
