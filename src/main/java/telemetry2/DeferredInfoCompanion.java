package telemetry2;

import kotlinx.serialization.KSerializer;

public final class DeferredInfoCompanion {
    public final KSerializer<DeferredInfo> serializer() {
        // Takes the serializer from DeferredInfo's delegate.
        return DeferredInfo.serializerDelegate.getValue();
    }
}
