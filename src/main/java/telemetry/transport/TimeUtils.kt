package telemetry.transport

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object TimeUtils {
    val gmtZone: TimeZone = TimeZone.getTimeZone("GMT")

    /** The HTTP date form, for example "Sun, 06 Nov 1994 08:49:37 GMT". */
    fun formatRfc7231GmtTimestamp(millis: Long): String =
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = gmtZone }
            .format(Date(millis))
}

/** Parses a UTC timestamp with or without milliseconds into epoch millis; null unless one form matches the whole value. */
internal fun parseExpiration(value: String): Long? =
    listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'").firstNotNullOfOrNull { pattern ->
        val format = SimpleDateFormat(pattern, Locale.US).apply {
            // GMT makes the literal Z mean UTC. Strict parsing rejects out-of-range fields such as
            // month 13.
            timeZone = TimeUtils.gmtZone
            isLenient = false
        }
        val position = ParsePosition(0)
        // Trailing text fails this pattern because the parse must consume the whole value.
        format.parse(value, position)?.takeIf { position.index == value.length }?.time
    }
