package telemetry2;

import kotlinx.serialization.KSerializer;
import telemetry.EventRole;

public final class EventRoleCompanion {
    public final KSerializer<EventRole> serializer() {
        // Takes the serializer from EventRole's delegate.
        return EventRole.serializerDelegate.getValue();
    }
}
