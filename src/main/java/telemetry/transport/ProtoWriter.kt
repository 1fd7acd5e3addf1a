/*
 * Builds protobuf wire bytes in an in-memory buffer: varints are written low seven-bit groups
 * first, and string fields are length-delimited UTF-8.
 */
package telemetry.transport

import java.io.ByteArrayOutputStream

internal class ProtoWriter {
  val buffer = ByteArrayOutputStream()

  fun writeStringField(fieldNumber: Int, value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // The tag is the field number shifted left three bits with wire type 2 in the low bits, so
    // field 2 gives tag 18.
    writeVarint(((fieldNumber shl 3) or 2).toLong())
    writeVarint(bytes.size.toLong())
    buffer.write(bytes)
  }

  // Protobuf base-128 varint, low groups first.
  fun writeVarint(input: Long) {
    var value = input
    while (value and 0x7FL.inv() != 0L) {
      buffer.write(((value.toInt()) and 0x7F) or 0x80)
      value = value ushr 7
    }
    buffer.write(value.toInt())
  }
}
