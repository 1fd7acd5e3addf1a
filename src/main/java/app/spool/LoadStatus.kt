package app.spool

/**
 * How a load ended; the Deleted outcomes mean the unreadable snapshot was removed.
 */
internal enum class LoadStatus {
    Loaded,
    Empty,
    IoFailure,
    CorruptDeleted,
    KeyLostDeleted,
}
