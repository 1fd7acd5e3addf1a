package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class TravelIdRequestCompanion {
    /**
     * Returns the plugin-generated serializer held by TravelIdRequest.Companion.
     */
    @NotNull
    public final KSerializer<TravelIdRequest> serializer() {
        return TravelIdRequest.Companion.serializer();
    }
}
