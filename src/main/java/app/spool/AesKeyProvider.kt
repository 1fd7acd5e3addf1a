/*
 * Creates an AES key inside the Android Keystore under one fixed alias, usable only for GCM
 * encryption and decryption with no padding and randomized encryption required. Any failure,
 * including a missing provider, yields null instead of an exception.
 */
package app.spool

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AesKeyProvider {

    fun generateKey(): SecretKey? = try {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            "cn.zalterio.opensdk.telemetry.aes.v1",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        generator.generateKey()
    } catch (_: Exception) {
        null
    }
}
