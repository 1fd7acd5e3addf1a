package telemetry

/** Fallback recorder that ignores every call. */
internal object NoOpTelemetryRecorder : TelemetryRecorder {
    /**
     * Reports disabled so callers can skip building contexts and events; every record, flush and
     * close call below is discarded.
     */
    override val isEnabled: Boolean = false

    override fun recordContext(context: TelemetryInitializationContext) = Unit
    override fun recordTravel(context: TelemetryTravelContext) = Unit
    override fun recordStartAttempt(context: TelemetryStartAttemptContext) = Unit
    override fun recordBinding(binding: TelemetryChannelBinding) = Unit

    override fun recordEvent(event: TelemetryDiagnosticEvent) = Unit
    override fun recordClosure(closure: TelemetryTravelClosure) = Unit
    override fun close() = Unit
    override fun recordTravelIdBinding(binding: TelemetryTravelIdBinding) = Unit
    override fun recordHandle(binding: TelemetryRidBinding) = Unit
    override fun flush() = Unit
}
