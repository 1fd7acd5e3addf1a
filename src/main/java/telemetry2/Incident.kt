package telemetry2

/** A storage incident the pipeline reports; [state] is the label logged. */
enum class Incident(val state: String) {
    SpoolUnavailable("unavailable"),
    SpoolCorruptDeleted("corrupt_deleted"),
    SpoolKeyLostDeleted("key_lost_deleted"),
    MemoryFallback("memory_fallback"),
}
