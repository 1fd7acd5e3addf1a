package telemetry.transport

/** One wire key-value pair. */
internal data class SlsContent(val key: String, val value: String)
