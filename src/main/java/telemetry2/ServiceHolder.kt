package telemetry2

import app.spool.EventSpool

/**
 * Everything one pipeline uses: the spool, the dimensions builder, the network monitor, the backend,
 * and the hooks it is started and stopped with.
 */
internal class ServiceHolder(
    val spool: EventSpool,
    val dimensionsBuilder: DimensionsBuilder,
    val networkMonitor: NetworkMonitor,
    val backend: TelemetryBackendConfig,
    val resetStorage: () -> Unit,
    val startupBarrier: StartupBarrier,
    val storageIncidentObserver: StorageIncidentObserver,
    val delayScheduler: DelayScheduler = DelayScheduler,
    val clock: () -> Long = Clock,
)

/** Waits on the pipeline's timers. */
internal object DelayScheduler {
    suspend fun delay(millis: Long) = kotlinx.coroutines.delay(millis)
}
