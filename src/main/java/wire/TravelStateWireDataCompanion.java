/*
 * Exposes TravelStateWireData's serializer through an instance method that forwards to
 * TravelStateWireData.Companion.serializer(); it holds no state.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class TravelStateWireDataCompanion {
    /**
     * Returns the plugin-generated serializer held by TravelStateWireData.Companion.
     */
    @NotNull
    public final KSerializer<TravelStateWireData> serializer() {
        return TravelStateWireData.Companion.serializer();
    }
}
