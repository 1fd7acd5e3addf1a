package telemetry2

/**
 * Derives the unique-visitor day id: the keyed hash of the host app id and the UTC day of the
 * event. Null when the signing key is unavailable, which drops the event.
 */
internal class UvDayIdResolver(private val signer: UvHmacSigner) {
    fun resolve(timestampMillis: Long, hostAppId: String): String? {
        val utcDay = Math.floorDiv(timestampMillis, 86_400_000L)
        val digest = signer.sign("$hostAppId|$utcDay".toByteArray(Charsets.UTF_8)) ?: return null
        return digest.take(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
