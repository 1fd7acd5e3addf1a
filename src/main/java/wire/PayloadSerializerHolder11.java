package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder11 {
    /**
     * Returns the static SendInstructRequestSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<SendInstructRequest> serializer() {
        return SendInstructRequestSerializer.INSTANCE;
    }
}
