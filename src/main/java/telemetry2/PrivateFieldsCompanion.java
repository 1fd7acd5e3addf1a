/*
 * Hands out the singleton TelemetryWirePrivateFieldsSerializer as the KSerializer for
 * PrivateFields.
 */
package telemetry2;

import kotlinx.serialization.KSerializer;

public final class PrivateFieldsCompanion {
    public final KSerializer<PrivateFields> serializer() {
        return TelemetryWirePrivateFieldsSerializer.INSTANCE;
    }
}
