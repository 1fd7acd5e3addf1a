package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder2 {
    /**
     * Returns the static PauseTravelBodySerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<PauseTravelBody> serializer() {
        return PauseTravelBodySerializer.INSTANCE;
    }
}
