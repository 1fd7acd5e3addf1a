/*
 * Holds the current telemetry pipeline in pipelineSlot and replaces or tears it down under one
 * monitor. initialize builds a capability from the config and opens a fresh pipeline, closing the
 * previous one and giving the new one a startup barrier that awaits the prior pipeline's ready
 * signal; any Exception yields NoOpTelemetryRecorder instead. reset flushes and joins the current
 * pipeline, or clears the keystore when none is open.
 */
package telemetry2

import android.content.Context
import cn.zalterio.opensdk.SDKConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import logging.ZalteRioLogger as SdkLogger
import telemetry.EventLogger
import telemetry.NoOpTelemetryRecorder
import telemetry.transport.CredentialClient
import telemetry.transport.UploadClient

object Telemetry {

    /**
     * Both public entry points hold this monitor, so opening and shutting down never run at the
     * same time.
     */
    private val lock: Lock = Lock()

    internal val pipelineSlot = PipelineSlot()

    /**
     * Keeps the newest ready signal after shutdown empties the slot, so the next pipeline can
     * still wait on it.
     */
    internal var lastDeferred: CompletableDeferred<*>? = null

    @Volatile
    internal var credentialClientFactory: CredentialClientFactory = CredentialClientFactory()

    @Volatile
    internal var sessionFactory: SessionFactory = SessionFactory

    /**
     * One limiter is shared by every pipeline, so the per-window limit carries across reopenings.
     */
    internal val incidentLimiter = IncidentRateLimiter { logIncident(it) }

    fun initialize(context: Context, config: SDKConfig): EventLogger {
        val appContext = context.applicationContext
        return try {
            synchronized(lock.monitor) {
                val capability = createCapability(appContext, config)
                openLogger(appContext, capability)
            }
        } catch (e: Exception) {
            NoOpTelemetryRecorder
        }
    }

    fun reset(context: Context) {
        val appContext = context.applicationContext
        synchronized(lock.monitor) {
            clearAll(appContext)
        }
    }
}

private fun describeIncident(incident: Incident): String = "state=${incident.state}"

private fun Telemetry.logIncident(incident: Incident) {
    SdkLogger.warn("telemetry.storage") { describeIncident(incident) }
}

private fun Telemetry.openLogger(context: Context, capability: Capability): EventLogger {
    if (capability.backend == TelemetryBackendUnavailable) {
        shutdown(context)
        return NoOpTelemetryRecorder
    }
    val prev = pipelineSlot.ref.get()
    prev?.close()
    // An empty slot falls back to lastDeferred, so a pipeline opened after reset still waits on
    // the one that was shut down.
    val priorWorker = prev?.ready ?: lastDeferred
    val pipeline = sessionFactory.open(
        context,
        capability,
        startupBarrier = { priorWorker?.await() },
        storageIncidentObserver = incidentLimiter,
    )
    pipelineSlot.store(pipeline, pipeline.ready)
    lastDeferred = pipeline.ready
    return pipeline
}

private fun Telemetry.shutdown(context: Context) {
    val pipeline = pipelineSlot.ref.getAndSet(null) ?: run {
        runCatching { sessionFactory.clearKeystore(context) }
        return
    }
    lastDeferred = pipeline.ready
    pipeline.flush()
    // Blocks the calling thread, with the monitor still held, until the flushed pipeline has been
    // joined.
    runBlocking { joinPipeline(pipeline) }
}

private fun Telemetry.clearAll(context: Context) {
    shutdown(context)
}

private fun Telemetry.createCapability(context: Context, config: SDKConfig): Capability {
    val region = resolveRegion(config.apiHost)
    val exchange: CredentialClient = credentialClientFactory.createCredentialClient(region, config)
    val upload: UploadClient = UploadClient()
    val backend = TelemetryBackendAvailable(
        ticketExchange = ExchangeCallAdapter(exchange),
        batchUploader = UploadCallAdapter(upload),
    )
    // Only that one package name gets the internal channel; every other host app reports public.
    val packageChannel = if (context.packageName == "cn.zalterio.opensdk.demo") "internal" else "public"
    return Capability(backend, packageChannel, region)
}
