package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder4 {
    /**
     * Returns the static TravelStateWireDataSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<TravelStateWireData> serializer() {
        return TravelStateWireDataSerializer.INSTANCE;
    }
}
