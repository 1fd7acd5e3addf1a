/*
 * Returns the TravelStatusWireDataSerializer singleton as the KSerializer for
 * TravelStatusWireData.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class TravelStatusWireDataCompanion {
    @NotNull
    public final KSerializer<TravelStatusWireData> serializer() {
        return TravelStatusWireDataSerializer.INSTANCE;
    }
}
