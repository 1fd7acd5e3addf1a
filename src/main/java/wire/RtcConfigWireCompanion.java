/*
 * Returns the RtcConfigWireSerializer singleton as the KSerializer for RtcConfigWire.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class RtcConfigWireCompanion {
    @NotNull
    public final KSerializer<RtcConfigWire> serializer() {
        return RtcConfigWireSerializer.INSTANCE;
    }
}
