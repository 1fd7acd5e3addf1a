/*
 * Exposes RewindTravelRequest's serializer through an instance method that forwards to
 * RewindTravelRequest.Companion.serializer(); it holds no state.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class RewindTravelRequestCompanion {
    /**
     * Returns the plugin-generated serializer held by RewindTravelRequest.Companion.
     */
    @NotNull
    public final KSerializer<RewindTravelRequest> serializer() {
        return RewindTravelRequest.Companion.serializer();
    }
}
