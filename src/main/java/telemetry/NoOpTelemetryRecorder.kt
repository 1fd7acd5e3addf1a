/*
 * Logger whose record overloads, flush and close all return at once, and whose isEnabled always
 * reports false.
 */
package telemetry

/** Fallback recorder that ignores every call. */
internal object NoOpTelemetryRecorder : EventLogger {
    /**
     * A caller that checks this first can skip building records altogether.
     */
    override fun isEnabled(): Boolean = false

    override fun record(context: TelemetryInitializationContext) = Unit
    override fun record(context: TelemetryTravelContext) = Unit
    override fun record(context: TelemetryStartAttemptContext) = Unit
    override fun record(binding: TelemetryChannelBinding) = Unit

    override fun record(event: TelemetryDiagnosticEvent) = Unit
    override fun record(closure: TelemetryTravelClosure) = Unit
    override fun close() = Unit
    override fun record(binding: TelemetryTravelIdBinding) = Unit
    override fun record(binding: TelemetryRidBinding) = Unit
    override fun flush() = Unit
}
