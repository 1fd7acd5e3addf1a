package telemetry2;

import kotlinx.serialization.KSerializer;

public final class EventLevelCompanion {
    public final KSerializer<EventLevel> serializer() {
        // Takes the serializer from EventLevel's delegate and casts it to the typed form.
        return (KSerializer) EventLevel.serializerDelegate.getValue();
    }
}
