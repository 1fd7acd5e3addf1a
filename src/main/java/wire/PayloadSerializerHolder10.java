package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder10 {
    /**
     * Returns the static TravelStreamWireSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<TravelStreamWire> serializer() {
        return TravelStreamWireSerializer.INSTANCE;
    }
}
