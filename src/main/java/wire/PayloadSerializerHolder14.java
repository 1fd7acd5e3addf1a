package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder14 {
    /**
     * Returns the static StartTravelWireDataSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<StartTravelWire> serializer() {
        return StartTravelWireDataSerializer.INSTANCE;
    }
}
