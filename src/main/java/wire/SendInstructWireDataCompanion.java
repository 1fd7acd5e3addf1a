/*
 * Exposes SendInstructWireData's serializer through an instance method that forwards to
 * SendInstructWireData.Companion.serializer(); it holds no state.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class SendInstructWireDataCompanion {
    /**
     * Returns the plugin-generated serializer held by SendInstructWireData.Companion.
     */
    @NotNull
    public final KSerializer<SendInstructWireData> serializer() {
        return SendInstructWireData.Companion.serializer();
    }
}
