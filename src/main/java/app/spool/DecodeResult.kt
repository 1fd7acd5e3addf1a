package app.spool

/**
 * Outcome of [EncryptedSnapshotStore.decrypt]: [Success], [CorruptResult] or [KeyLostResult].
 */
internal sealed class DecodeResult

/**
 * The snapshot is malformed or fails authentication.
 */
internal object CorruptResult : DecodeResult()

/**
 * The snapshot is well formed, but the key that wrote it is gone.
 */
internal object KeyLostResult : DecodeResult()
