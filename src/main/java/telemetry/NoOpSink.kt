/*
 * Sink that rejects every severity and discards anything it's given.
 */
package telemetry

internal object NoOpSink : EventSink {
    override fun isAccepted(level: Severity): Boolean = false

    override fun accept(event: LocalDiagnosticEvent) = Unit
}
