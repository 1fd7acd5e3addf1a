package telemetry2;

import kotlinx.serialization.KSerializer;
import telemetry.EventRole;

public final class EventRoleCompanion {
    public final KSerializer<EventRole> serializer() {
        // Takes the serializer from EventRole's delegate and casts it to the typed form.
        return (KSerializer) EventRole.serializerDelegate.getValue();
    }
}
