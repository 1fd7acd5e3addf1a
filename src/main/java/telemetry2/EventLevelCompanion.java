package telemetry2;

import kotlinx.serialization.KSerializer;

public final class EventLevelCompanion {
    public final KSerializer<EventLevel> serializer() {
        // Takes the serializer from EventLevel's delegate.
        return EventLevel.serializerDelegate.getValue();
    }
}
