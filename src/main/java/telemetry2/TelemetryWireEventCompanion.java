/*
 * Returns the singleton TelemetryWireEventSerializer as the KSerializer for TelemetryWireEvent.
 */
package telemetry2;

import kotlinx.serialization.KSerializer;

public final class TelemetryWireEventCompanion {
    public final KSerializer<TelemetryWireEvent> serializer() {
        return TelemetryWireEventSerializer.INSTANCE;
    }
}
