package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder1 {
    /**
     * Returns the static PackedTokenSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<PackedToken> serializer() {
        return PackedTokenSerializer.INSTANCE;
    }
}
