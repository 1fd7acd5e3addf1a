// Stand-in for the servers' real TLS certificate: a self-signed certificate made at start with JDK
// classes only (a small DER writer and an EC P-256 key), the server's SSL socket factory, and the
// PKCS12 trust store that the javax.net.ssl.trustStore* properties name for the SDK's OkHttp clients.
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

internal class StubCertificate private constructor(
    private val privateKey: PrivateKey,
    val certificate: X509Certificate,
) {
    private val password = "stub-${BigInteger(64, SecureRandom()).toString(16)}".toCharArray()

    /** The trust store file, written once; [trust] points the JVM's trust store properties at it. */
    private val trustStore: File by lazy {
        val file = File.createTempFile("stub-server-trust", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("stub-server", certificate)
        file.outputStream().use { store.store(it, password) }
        file
    }

    fun trust() {
        // These properties are JVM-wide, so any default trust set up after this call uses a store
        // that holds only this certificate. Unlike a CA-issued certificate, it is trusted only
        // inside this process, and other HTTPS hosts fail verification there.
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    fun serverSocketFactory(): SSLSocketFactory {
        val keys = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        keys.setKeyEntry("stub-server", privateKey, password, arrayOf(certificate))
        // The default providers: under Robolectric that is Conscrypt, which the JDK's TLS can't run beside.
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory
    }

    companion object {
        /** One certificate per class loader, so SDK clients built against an earlier server still trust a later one. */
        val shared: StubCertificate by lazy {
            create(listOf("localhost", "${StubServer.PROJECT}.localhost"), InetAddress.getLoopbackAddress())
        }

        fun create(dnsNames: List<String>, address: InetAddress): StubCertificate {
            val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val now = System.currentTimeMillis()
            // Issuer and subject are this same name, and the certificate is signed with its own
            // key, so no CA chain stands behind it. It is valid only from one hour before creation
            // to seven days after.
            val name = der(0x30, der(0x31, der(0x30, oid("2.5.4.3"), der(0x0c, "localhost".toByteArray()))))
            val sanNames = dnsNames.map { der(0x82, it.toByteArray()) } + der(0x87, address.address)
            val extensions = der(0xa3, der(0x30,
                der(0x30, oid("2.5.29.17"), der(0x04, der(0x30, *sanNames.toTypedArray()))),
                der(0x30, oid("2.5.29.37"), der(0x04, der(0x30, oid("1.3.6.1.5.5.7.3.1")))),
            ))
            val signatureAlgorithm = der(0x30, oid("1.2.840.10045.4.3.2"))
            val tbs = der(0x30,
                der(0xa0, der(0x02, byteArrayOf(2))),
                der(0x02, BigInteger(63, SecureRandom()).add(BigInteger.ONE).toByteArray()),
                signatureAlgorithm,
                name,
                der(0x30, utcTime(now - 3_600_000L), utcTime(now + 7 * 86_400_000L)),
                name,
                keyPair.public.encoded,
                extensions,
            )
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(keyPair.private)
                update(tbs)
                sign()
            }
            val encoded = der(0x30, tbs, signatureAlgorithm, der(0x03, byteArrayOf(0) + signature))
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(encoded.inputStream()) as X509Certificate
            certificate.verify(keyPair.public)
            return StubCertificate(keyPair.private, certificate)
        }

        private fun utcTime(millis: Long): ByteArray {
            val format = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            return der(0x17, format.format(Date(millis)).toByteArray())
        }

        private fun oid(dotted: String): ByteArray {
            val arcs = dotted.split('.').map { it.toLong() }
            val out = ByteArrayOutputStream()
            out.write((arcs[0] * 40 + arcs[1]).toInt())
            for (arc in arcs.drop(2)) {
                val groups = generateSequence(arc) { (it ushr 7).takeIf { rest -> rest != 0L } }.toList().reversed()
                groups.forEachIndexed { i, value ->
                    out.write(((value and 0x7f) or if (i < groups.size - 1) 0x80 else 0).toInt())
                }
            }
            return der(0x06, out.toByteArray())
        }

        /** One DER tag-length-value; the content is the given parts joined. */
        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val content = parts.fold(ByteArray(0)) { acc, part -> acc + part }
            val out = ByteArrayOutputStream()
            out.write(tag)
            if (content.size < 0x80) {
                out.write(content.size)
            } else {
                val length = BigInteger.valueOf(content.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }
                out.write(0x80 or length.size)
                length.forEach { out.write(it.toInt()) }
            }
            out.write(content)
            return out.toByteArray()
        }
    }
}
