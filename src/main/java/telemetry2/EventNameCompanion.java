package telemetry2;

import kotlinx.serialization.KSerializer;
import telemetry.EventName;

public final class EventNameCompanion {
    public final KSerializer<EventName> serializer() {
        // Takes the serializer from EventName's delegate.
        return EventName.serializerDelegate.getValue();
    }
}
