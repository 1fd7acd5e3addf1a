package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder3 {
    /**
     * Returns the static RewindTravelRequestSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<RewindTravelRequest> serializer() {
        return RewindTravelRequestSerializer.INSTANCE;
    }
}
