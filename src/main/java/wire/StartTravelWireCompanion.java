package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class StartTravelWireCompanion {
    /**
     * Returns the plugin-generated serializer held by StartTravelWire.Companion.
     */
    @NotNull
    public final KSerializer<StartTravelWire> serializer() {
        return StartTravelWire.Companion.serializer();
    }
}
