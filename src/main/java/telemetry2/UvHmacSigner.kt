/*
 * Signs a message with HMAC-SHA256 using an Android Keystore key stored under a fixed alias. Each
 * call loads the keystore, looks up the key, generates it if it is absent, and then computes the
 * MAC. Any failure along the way returns null instead of throwing.
 */
package telemetry2

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * 使用 Android Keystore 中的 HMAC-SHA256 密钥对消息签名；密钥不存在时生成，
 * 密钥或签名不可用时返回 null。
 */
internal class UvHmacSigner {

    /**
     * Changing this alias makes a new key be generated, so signatures made earlier could no longer
     * be reproduced.
     */
    private val alias = "cn.zalterio.opensdk.telemetry.uv-hmac.v1"

    fun sign(message: ByteArray): ByteArray? {
        // A failed lookup and a missing key both yield null, which falls through to key
        // generation.
        val key = try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            keyStore.getKey(alias, null) as? SecretKey
        } catch (_: Exception) {
            null
        } ?: try {
            // The key is generated inside the Keystore under the alias, so later calls find it.
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
                .apply {
                    val spec = KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN
                    )
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                    init(spec)
                }
                .generateKey()
        } catch (_: Exception) {
            return null
        }

        return try {
            // A new Mac instance is created on every call.
            Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(message)
        } catch (_: Exception) {
            null
        }
    }
}
