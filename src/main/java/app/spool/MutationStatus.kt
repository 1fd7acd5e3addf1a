package app.spool

/**
 * How an append ended: written to the file, kept in memory only, or refused.
 */
internal enum class MutationStatus {
    Persisted,
    PersistenceUnavailable,
    RejectedMemoryOnly,
    RejectedExpired,
}
