package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder2 {
    /**
     * Returns the plugin-generated serializer held by PauseTravelBody.Companion.
     */
    @NotNull
    public final KSerializer<PauseTravelBody> serializer() {
        return PauseTravelBody.Companion.serializer();
    }
}
