package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder5 {
    /**
     * Returns the static FeatureGateRequestSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<FeatureGateRequest> serializer() {
        return FeatureGateRequestSerializer.INSTANCE;
    }
}
