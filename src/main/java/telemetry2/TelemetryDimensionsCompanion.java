/*
 * Returns the singleton TelemetryDimensionsSerializer as the KSerializer for TelemetryDimensions.
 */
package telemetry2;

import kotlinx.serialization.KSerializer;

public final class TelemetryDimensionsCompanion {
    public final KSerializer<TelemetryDimensions> serializer() {
        return TelemetryDimensionsSerializer.INSTANCE;
    }
}
