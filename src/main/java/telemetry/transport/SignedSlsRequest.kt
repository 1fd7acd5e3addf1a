/*
 * Holds a request's path, headers, body and canonical message; toString hides the headers, omits
 * the message and gives only the body's size.
 */
package telemetry.transport

import java.util.LinkedHashMap

internal data class SignedSlsRequest(
    val path: String,
    val headers: LinkedHashMap<String, String>,
    val body: ByteArray,
    val canonicalMessage: String,
) {
    override fun toString(): String =
        "SignedSlsRequest(path=$path,headers=[REDACTED],bytes=${body.size})"
}
