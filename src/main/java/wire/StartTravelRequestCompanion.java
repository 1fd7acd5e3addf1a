/*
 * Exposes StartTravelRequest's serializer through an instance method that forwards to
 * StartTravelRequest.Companion.serializer(); it holds no state.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class StartTravelRequestCompanion {
    /**
     * Returns the plugin-generated serializer held by StartTravelRequest.Companion.
     */
    @NotNull
    public final KSerializer<StartTravelRequest> serializer() {
        return StartTravelRequest.Companion.serializer();
    }
}
