package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder12 {
    /**
     * Returns the static SendInstructWireDataSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<SendInstructWireData> serializer() {
        return SendInstructWireDataSerializer.INSTANCE;
    }
}
