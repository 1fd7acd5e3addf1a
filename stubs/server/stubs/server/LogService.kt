// Stand-in for the log service (SLS) upload endpoint POST /logstores/<logstore>/shards/lb on host
// `<project>.localhost:<port>`: checks the credential StsService issued (key id, security token,
// expiry), the HMAC-SHA1 signature over the canonical request, Content-MD5 and x-log-bodyrawsize,
// inflates the deflate body, decodes the protobuf LogGroup (Log{1: time, 2: Content{1: key,
// 2: value}}) and keeps the logs for a caller to read.
package stubs.server

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import stubs.server.StubServer.Companion.json
import stubs.server.StubServer.Companion.obj

/** One received log: its time (seconds) and its contents in the order sent. */
data class ReceivedLog(val project: String, val logstore: String, val time: Long, val contents: Map<String, String>) {
    operator fun get(key: String): String? = contents[key]
}

class LogService(private val sts: StsService) {
    private val lock = Object()
    private val logs = mutableListOf<ReceivedLog>()
    private val rejections = mutableListOf<String>()

    fun received(): List<ReceivedLog> = synchronized(lock) { logs.toList() }

    /** Error codes of refused uploads, in order (e.g. SignatureNotMatch). */
    fun rejected(): List<String> = synchronized(lock) { rejections.toList() }

    fun await(count: Int, timeoutMs: Long): List<ReceivedLog> = synchronized(lock) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (logs.size < count) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        logs.toList()
    }

    internal fun upload(request: RecordedRequest): MockResponse {
        val logstore = UPLOAD_PATH.matchEntire(request.requestUrl?.encodedPath.orEmpty())?.groupValues?.get(1)
        if (request.method != "POST" || logstore == null) return error(404, "RequestPathNotFound", "POST /logstores/<logstore>/shards/lb only")
        val authorization = AUTHORIZATION.matchEntire(request.getHeader("Authorization").orEmpty())
            ?: return error(401, "Unauthorized", "Authorization must be LOG <AccessKeyId>:<Signature>")
        val credential = sts.lookup(authorization.groupValues[1])
            ?: return error(401, "InvalidAccessKeyId", "unknown AccessKeyId")
        if (System.currentTimeMillis() >= credential.expiresAtMs) return error(401, "SecurityTokenExpired", "credential expired")
        if (request.getHeader("x-acs-security-token") != credential.securityToken) {
            return error(401, "InvalidSecurityToken", "security token doesn't match the AccessKeyId")
        }
        // The project comes from a Host header of the form <project>.localhost, with any port
        // dropped; the real log service reads it from the first label of its own endpoint host
        // name instead.
        val project = request.getHeader("Host").orEmpty().substringBefore(':').removeSuffix(".localhost")
        if (project != credential.project) return error(404, "ProjectNotExist", "project $project does not exist")
        if (logstore != credential.logstore) return error(404, "LogStoreNotExist", "logstore $logstore does not exist")

        val body = request.body.readByteArray()
        val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02X".format(it) }
        if (request.getHeader("Content-MD5") != md5) return error(400, "InvalidContentMD5", "Content-MD5 doesn't match the body")
        val signature = sign(credential.accessKeySecret, canonical(request, "/logstores/$logstore/shards/lb"))
        if (signature != authorization.groupValues[2]) return error(401, "SignatureNotMatch", "signature doesn't match")

        if (request.getHeader("x-log-apiversion") != "0.6.0") return error(400, "InvalidAPIVersion", "x-log-apiversion must be 0.6.0")
        if (request.getHeader("Content-Type") != "application/x-protobuf") return error(400, "InvalidContentType", "protobuf only")
        // Only an uncompressed or deflate body is accepted here; the real log service also takes
        // lz4, which this stub refuses with InvalidCompressType.
        val raw = when (request.getHeader("x-log-compresstype")) {
            null -> body
            "deflate" -> inflate(body) ?: return error(400, "InvalidCompressType", "body is not deflate data")
            else -> return error(400, "InvalidCompressType", "deflate only")
        }
        if (request.getHeader("x-log-bodyrawsize") != raw.size.toString()) {
            return error(400, "InvalidBodyRawSize", "x-log-bodyrawsize is ${request.getHeader("x-log-bodyrawsize")}, body is ${raw.size}")
        }
        val decoded = runCatching { decodeLogGroup(raw, project, logstore) }.getOrNull()
            ?: return error(400, "PostBodyInvalid", "body is not a LogGroup")
        synchronized(lock) {
            logs += decoded
            lock.notifyAll()
        }
        return MockResponse().setResponseCode(200).setHeader("x-log-requestid", UUID.randomUUID().toString())
    }

    /** The string the SDK signs: method, MD5, type, date, sorted x-log-/x-acs- headers, resource. */
    private fun canonical(request: RecordedRequest, resource: String): String = buildString {
        append("POST\n")
        append(request.getHeader("Content-MD5").orEmpty()).append('\n')
        append(request.getHeader("Content-Type").orEmpty()).append('\n')
        append(request.getHeader("Date").orEmpty()).append('\n')
        request.headers.names()
            .map { it.lowercase() }
            .filter { it.startsWith("x-log-") || it.startsWith("x-acs-") }
            .sorted()
            .forEach { append(it).append(':').append(request.getHeader(it)).append('\n') }
        append(resource)
    }

    private fun sign(secret: String, canonical: String): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
        return Base64.getEncoder().encodeToString(mac.doFinal(canonical.toByteArray()))
    }

    private fun inflate(body: ByteArray): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(body)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                out.write(buffer, 0, n)
            }
            out.toByteArray()
        } catch (_: DataFormatException) {
            null
        } finally {
            inflater.end()
        }
    }

    private fun error(status: Int, code: String, message: String): MockResponse {
        synchronized(lock) { rejections += code }
        return json(status, obj("errorCode" to code, "errorMessage" to message))
            .setHeader("x-log-requestid", UUID.randomUUID().toString())
    }

    /** LogGroup{1: Log}; Log{1: time varint, 2: Content}; Content{1: key, 2: value}; other fields skipped. */
    private fun decodeLogGroup(bytes: ByteArray, project: String, logstore: String): List<ReceivedLog> {
        val result = mutableListOf<ReceivedLog>()
        Proto(bytes).fields { field, value ->
            if (field == 1) {
                var time = -1L
                val contents = LinkedHashMap<String, String>()
                Proto(value as ByteArray).fields { logField, logValue ->
                    when (logField) {
                        1 -> time = logValue as Long
                        2 -> {
                            var key: String? = null
                            var text = ""
                            Proto(logValue as ByteArray).fields { f, v ->
                                if (f == 1) key = String(v as ByteArray)
                                if (f == 2) text = String(v as ByteArray)
                            }
                            contents[requireNotNull(key)] = text
                        }
                    }
                }
                require(time >= 0)
                result += ReceivedLog(project, logstore, time, contents)
            }
        }
        return result
    }

    /** A protobuf reader: varint fields come as Long, length-delimited as ByteArray, fixed ones are skipped. */
    private class Proto(private val bytes: ByteArray) {
        private var pos = 0

        private fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = bytes[pos++].toInt()
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
                require(shift < 64)
            }
        }

        fun fields(each: (Int, Any) -> Unit) {
            while (pos < bytes.size) {
                val key = varint()
                val field = (key ushr 3).toInt()
                when ((key and 7).toInt()) {
                    0 -> each(field, varint())
                    1 -> pos += 8
                    2 -> {
                        val length = varint().toInt()
                        require(length >= 0 && pos + length <= bytes.size)
                        each(field, bytes.copyOfRange(pos, pos + length))
                        pos += length
                    }
                    5 -> pos += 4
                    else -> throw IllegalArgumentException("wire type ${key and 7}")
                }
            }
            require(pos == bytes.size)
        }
    }

    private companion object {
        val UPLOAD_PATH = Regex("/logstores/([^/]+)/shards/lb")
        val AUTHORIZATION = Regex("LOG ([^:]+):(.+)")
    }
}
