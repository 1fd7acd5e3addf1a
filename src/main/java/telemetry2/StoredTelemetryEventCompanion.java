/*
 * Returns the singleton StoredTelemetryEventSerializer as the KSerializer for
 * StoredTelemetryEvent.
 */
package telemetry2;

import kotlinx.serialization.KSerializer;

public final class StoredTelemetryEventCompanion {
    public final KSerializer<StoredTelemetryEvent> serializer() {
        return StoredTelemetryEventSerializer.INSTANCE;
    }
}
