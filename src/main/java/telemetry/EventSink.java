package telemetry;

/**
 * Receives diagnostic records one at a time.
 */
public interface EventSink {

    /** Whether this sink accepts events at [severity]. */
    public boolean isAccepted(Severity severity);

    /** Hand the record off to the sink. */
    public void accept(LocalDiagnosticEvent record);
}
