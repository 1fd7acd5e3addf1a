// Stand-in for the device key store that Robolectric lacks: a JCA provider named "AndroidKeyStore"
// with a KeyStore (load(null), getKey, containsAlias, deleteEntry, aliases) and KeyGenerators for AES
// and HmacSHA256 that take android.security.keystore.KeyGenParameterSpec and keep the generated key
// in memory under the spec's alias. Keys are plain SecretKeySpecs, used by the JDK's Cipher and Mac.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store") {
    init {
        put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacSha256KeyGenerator::class.java.name)
    }

    companion object {
        private class Entry(val key: SecretKey, val created: Date)

        /**
         * Keys live only in this map, which every store and generator loaded by this class loader
         * shares, and they vanish when the process ends. The Android key store keeps its keys on
         * the device across restarts.
         */
        private val keys = ConcurrentHashMap<String, Entry>()

        /**
         * Registers the provider, replacing one installed earlier (e.g. from another Robolectric
         * sandbox's class loader), so KeyStore/KeyGenerator.getInstance(..., "AndroidKeyStore") find it.
         */
        @JvmStatic
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    class MemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore is loaded with null" }
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created?.let { Date(it.time) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("only secret keys are kept")
            keys[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("encoded keys can't be imported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("certificates aren't kept")

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore can't be written to a stream")
    }

    /** A KeyGenerator that needs a KeyGenParameterSpec and stores the key under its alias. */
    abstract class SpecKeyGenerator(private val algorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            }
            val bits = if (params.keySize > 0) params.keySize else defaultBits
            if (bits % 8 != 0 || (algorithm == "AES" && bits !in setOf(128, 192, 256))) {
                throw InvalidAlgorithmParameterException("unsupported key size $bits")
            }
            spec = params
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized with a KeyGenParameterSpec" }
            val bits = if (spec.keySize > 0) spec.keySize else defaultBits
            // Here getEncoded exposes the key bytes, and the spec's purposes, block modes and
            // authentication rules are not enforced when the key is used. Android key store keys
            // return null from getEncoded and are held to those rules.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            keys[spec.keystoreAlias] = Entry(key, Date())
            return key
        }
    }

    class AesKeyGenerator : SpecKeyGenerator("AES", 256)

    class HmacSha256KeyGenerator : SpecKeyGenerator("HmacSHA256", 256)
}
