package telemetry2;

import kotlinx.serialization.KSerializer;

public final class DurabilityModeCompanion {
    public final KSerializer<DurabilityMode> serializer() {
        // Takes the serializer from DurabilityMode's delegate.
        return DurabilityMode.serializerDelegate.getValue();
    }
}
