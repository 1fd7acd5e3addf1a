package telemetry2;

import kotlinx.serialization.KSerializer;

public final class ChannelBindingCompanion {
    public final KSerializer<ChannelBinding> serializer() {
        // Takes the serializer from ChannelBinding's delegate.
        return ChannelBinding.serializerDelegate.getValue();
    }
}
