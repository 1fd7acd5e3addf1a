package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class TravelStreamWireCompanion {
    /**
     * Returns the plugin-generated serializer held by TravelStreamWire.Companion.
     */
    @NotNull
    public final KSerializer<TravelStreamWire> serializer() {
        return TravelStreamWire.Companion.serializer();
    }
}
