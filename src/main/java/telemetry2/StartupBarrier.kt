package telemetry2

/**
 * Suspends until the previous pipeline has finished, so two workers never share the spool.
 */
internal typealias StartupBarrier = suspend () -> Unit
