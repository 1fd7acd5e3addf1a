/*
 * Signs one compressed SLS batch for upload. The signer takes the upper-case hex MD5 of the
 * compressed body and builds a canonical string from the method, MD5, content type, date, the
 * sorted x- headers and the resource path. It then signs that string with HMAC-SHA1 using the
 * access secret and Base64-encodes the digest. The result holds the resource, the full header set,
 * the body and the canonical string.
 */
package telemetry.transport

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

/** Signs SLS upload requests. */
internal object SlsRequestSigner {
    fun buildSignedRequest(credential: TelemetryCredential, batch: EncodedSlsBatch, dateHeaderValue: String): SignedSlsRequest {
        val resource = "/logstores/${credential.target.logstore}/shards/lb"
        val contentMd5 = md5Hex(batch.compressedBody)
        // The sorted map yields the x- headers in ascending name order, so their canonical lines
        // stay ordered whatever the insertion order.
        val headers = sortedMapOf(
            "x-acs-security-token" to credential.securityToken,
            "x-log-apiversion" to "0.6.0",
            "x-log-bodyrawsize" to batch.rawProtobuf.size.toString(),
            "x-log-compresstype" to "deflate",
            "x-log-signaturemethod" to "hmac-sha1",
        )
        val canonical = buildString {
            append("POST\n")
            append(contentMd5)
            append("\napplication/x-protobuf\n")
            append(dateHeaderValue)
            append('\n')
            for ((name, value) in headers) append(name).append(':').append(value).append('\n')
            append(resource)
        }
        val mac = Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(credential.accessKeySecret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        }
        val digest = mac.doFinal(canonical.toByteArray(Charsets.UTF_8))
        // Standard padded Base64 of the HMAC digest.
        val signature = buildString((digest.size + 2) / 3 * 4) {
            for (i in digest.indices step 3) {
                val first = digest[i].toInt() and 0xff
                // A missing tail byte counts as zero for the bit shifts and turns its output
                // character into '='.
                val second = digest.getOrNull(i + 1)?.let { it.toInt() and 0xff }
                val third = digest.getOrNull(i + 2)?.let { it.toInt() and 0xff }
                append(BASE64_ALPHABET[first ushr 2])
                append(BASE64_ALPHABET[(first and 3) shl 4 or ((second ?: 0) ushr 4)])
                append(if (second == null) '=' else BASE64_ALPHABET[(second and 0xf) shl 2 or ((third ?: 0) ushr 6)])
                append(if (third == null) '=' else BASE64_ALPHABET[third and 0x3f])
            }
        }
        // Insertion order is kept, so the four standard headers come first and the sorted x-
        // headers follow.
        val signedHeaders = linkedMapOf(
            "Content-MD5" to contentMd5,
            "Content-Type" to "application/x-protobuf",
            "Date" to dateHeaderValue,
            "Authorization" to "LOG ${credential.accessKeyId}:$signature",
        )
        signedHeaders.putAll(headers)
        return SignedSlsRequest(resource, signedHeaders, batch.compressedBody, canonical)
    }
}

/**
 * Each byte becomes two upper-case hex digits, 0x0a giving "0A", so a 16-byte digest gives 32
 * characters.
 */
internal fun md5Hex(body: ByteArray): String = MessageDigest.getInstance("MD5")
    .digest(body).joinToString("") { byte ->
        "%02X".format(byte.toInt() and 0xff)
    }
