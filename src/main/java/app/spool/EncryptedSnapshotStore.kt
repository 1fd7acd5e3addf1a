/*
 * Seals a snapshot with AES-GCM under an Android Keystore key and opens it again. encrypt loads or
 * creates the key and gets a 12-byte nonce, then writes a 25-byte header that also serves as AAD,
 * followed by the ciphertext length and the ciphertext. decrypt checks each header field and the
 * length before loading the key, so the GCM tag authenticates header and body together.
 */
package app.spool

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Authenticated-at-rest spool for the event snapshot. `encrypt`
 * and `decrypt` never throw: they return null / [DecodeResult] outcomes instead,
 * so the caller never has to catch cipher, key-store, or parse errors. AES-GCM
 * keyed from an Android Keystore key.
 */
internal typealias SnapshotCipher = EncryptedSnapshotStore

internal class EncryptedSnapshotStore(
    private val keyProvider: AesKeyProvider,
) {
    fun encrypt(plaintext: ByteArray): ByteArray? =
        try {
            // Load-or-generate runs under the provider's lock, so concurrent callers go through
            // this check-then-create step one at a time; a null key from either path makes encrypt
            // return null.
            val key = synchronized(keyProvider) { loadKey() ?: keyProvider.generateKey() } ?: return null
            val requestedNonce = ByteArray(12).also { entropy.nextBytes(it) }
            // The header must carry the nonce the cipher really uses, which can differ from
            // requestedNonce.
            val initialized = initEncryptionCipher(key, requestedNonce)
            val header = buildHeader(1, initialized.nonce)
            initialized.cipher.updateAAD(header)
            val ciphertext = initialized.cipher.doFinal(plaintext)
            val output =
                ByteArrayOutputStream(header.size + Int.SIZE_BYTES + ciphertext.size).apply {
                    write(header)
                    DataOutputStream(this).use { stream ->
                        stream.writeInt(ciphertext.size)
                        stream.write(ciphertext)
                    }
                }
            output.toByteArray()
        } catch (e: Exception) {
            null
        }

    fun decrypt(snapshot: ByteArray): DecodeResult {
        return try {
            // Smallest valid snapshot: 25-byte header, 4-byte length and a 16-byte GCM tag.
            if (snapshot.size !in ENVELOPE_OVERHEAD_BYTES..524_288) return CorruptResult
            val input = DataInputStream(ByteArrayInputStream(snapshot))
            val magic = ByteArray(MAGIC.size).also(input::readFully)
            if (!magic.contentEquals(MAGIC)) return CorruptResult
            val version = input.readInt()
            val keyId = input.readInt()
            val nonceLength = input.readUnsignedByte()
            if (version != 1) return CorruptResult
            if (keyId != 1 || nonceLength != 12) return CorruptResult
            val nonce = ByteArray(nonceLength).also(input::readFully)
            // The AAD is rebuilt from the parsed fields, and buildHeader always writes version 1,
            // the only version accepted above.
            val header = buildHeader(keyId, nonce)
            val ciphertextLength = input.readInt()
            if (ciphertextLength < 16) return CorruptResult
            // On a byte-array stream, available() is the exact count of remaining bytes, so
            // truncated or trailing data is rejected.
            if (ciphertextLength != input.available()) return CorruptResult
            val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
            // The key is fetched only after the envelope parses, so a malformed snapshot reports
            // corrupt rather than key lost.
            val currentKey = loadKey() ?: return KeyLostResult
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, currentKey, GCMParameterSpec(128, nonce))
            cipher.updateAAD(header)
            // A wrong key or a changed byte makes doFinal throw, and the catch maps that to
            // CorruptResult.
            cipher.doFinal(ciphertext).let(::Success)
        } catch (e: Exception) {
            CorruptResult
        }
    }

    /**
     * Returns null instead of throwing when the keystore can't be loaded or holds no secret key
     * under this alias.
     */
    private fun loadKey(): SecretKey? =
        try {
            KeyStore
                .getInstance("AndroidKeyStore")
                .apply { load(null) }
                .getKey("cn.zalterio.opensdk.telemetry.aes.v1", null) as? SecretKey
        } catch (e: Exception) {
            null
        }

    private fun initEncryptionCipher(
        key: SecretKey,
        requestedNonce: ByteArray,
    ): InitializedCipher {
        val spec = GCMParameterSpec(128, requestedNonce)
        val explicitNonceCipher = cipherFactory()
        try {
            explicitNonceCipher.init(Cipher.ENCRYPT_MODE, key, spec)
            return InitializedCipher(explicitNonceCipher, requestedNonce)
        } catch (e: InvalidAlgorithmParameterException) {
            // The provider refuses caller-chosen IVs; let it pick one instead.
        }

        // Only a rejected IV falls through to here; other init failures propagate to encrypt's
        // catch.
        val randomNonceCipher = cipherFactory()
        randomNonceCipher.init(Cipher.ENCRYPT_MODE, key)
        val actualNonce = randomNonceCipher.iv
        // A provider IV of another length throws IllegalArgumentException, which encrypt turns
        // into null, because decrypt accepts only 12-byte nonces.
        require(actualNonce.size == 12) {
            "AES-GCM provider returned an unsupported IV length"
        }
        return InitializedCipher(randomNonceCipher, actualNonce)
    }

    // Header: magic, format version, key id, nonce length and nonce; also used as the AAD.
    private fun buildHeader(
        keyId: Int,
        nonce: ByteArray,
    ): ByteArray =
        ByteArrayOutputStream(25).apply {
            DataOutputStream(this).use { stream ->
                stream.write(MAGIC)
                stream.writeInt(1)
                stream.writeInt(keyId)
                stream.writeByte(nonce.size)
                stream.write(nonce)
            }
        }.toByteArray()

    private val entropy = RandomSource.random
    private val cipherFactory: () -> Cipher = ::createCipher

    internal companion object {
        // 25-byte header, 4-byte ciphertext length and 16-byte GCM tag around the plaintext.
        const val ENVELOPE_OVERHEAD_BYTES = 45

        val MAGIC = byteArrayOf('H'.code.toByte(), 'O'.code.toByte(), 'T'.code.toByte(), 'M'.code.toByte())

        private fun createCipher(): Cipher = Cipher.getInstance("AES/GCM/NoPadding")
    }
}
