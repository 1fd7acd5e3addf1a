/*
 * Pairs an initialized GCM cipher with the nonce it actually uses.
 */
package app.spool

import javax.crypto.Cipher

internal data class InitializedCipher(val cipher: Cipher, val nonce: ByteArray)
