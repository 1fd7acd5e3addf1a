package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PayloadSerializerHolder13 {
    /**
     * Returns the static StartTravelRequestSerializer.INSTANCE. No serializer is built per call.
     */
    @NotNull
    public final KSerializer<StartTravelRequest> serializer() {
        return StartTravelRequestSerializer.INSTANCE;
    }
}
