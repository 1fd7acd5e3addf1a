/*
 * Groups a batch's raw protobuf bytes, body bytes and event ids; toString shows only the event
 * count and byte sizes.
 */
package telemetry.transport

internal data class EncodedSlsBatch(
    val rawProtobuf: ByteArray,
    val compressedBody: ByteArray,
    val eventIds: List<String>,
) {
    override fun toString(): String =
        "EncodedSlsBatch(events=${eventIds.size},rawBytes=${rawProtobuf.size}," +
            "bodyBytes=${compressedBody.size})"
}
