/*
 * Returns the RewindTravelWireDataSerializer singleton as the KSerializer for
 * RewindTravelWireData.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class RewindTravelWireDataCompanion {
    @NotNull
    public final KSerializer<RewindTravelWireData> serializer() {
        return RewindTravelWireDataSerializer.INSTANCE;
    }
}
