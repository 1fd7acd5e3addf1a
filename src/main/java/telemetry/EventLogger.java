/*
 * Declares a telemetry logger with one record overload for each of eight event types, an enabled
 * query, and flush and close operations.
 */
package telemetry;

import org.jetbrains.annotations.NotNull;

public interface EventLogger {

    /**
     * Every record overload takes a non-null event.
     */
    void record(@NotNull final TelemetryInitializationContext event);

    void record(@NotNull final TelemetryStartAttemptContext event);

    void record(@NotNull final TelemetryTravelIdBinding event);

    void record(@NotNull final TelemetryChannelBinding event);

    void record(@NotNull final TelemetryRidBinding event);

    void record(@NotNull final TelemetryTravelContext event);

    void record(@NotNull final TelemetryDiagnosticEvent event);

    void record(@NotNull final TelemetryTravelClosure event);

    boolean isEnabled();

    void flush();

    void close();
}
