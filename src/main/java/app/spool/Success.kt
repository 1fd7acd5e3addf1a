/*
 * Decrypted plaintext bytes, the successful outcome of a decrypt call.
 */
package app.spool

internal data class Success(val plaintext: ByteArray) : DecodeResult()
