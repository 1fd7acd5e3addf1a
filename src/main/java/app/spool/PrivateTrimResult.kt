/*
 * Pairs the encoding left after private-field trimming with its strip count.
 */
package app.spool

internal data class PrivateTrimResult(
    val plaintext: ByteArray,
    val stripped: Int,
)
