/*
 * Exposes SendInstructRequest's serializer through an instance method that forwards to
 * SendInstructRequest.Companion.serializer(); it holds no state.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class SendInstructRequestCompanion {
    /**
     * Returns the plugin-generated serializer held by SendInstructRequest.Companion.
     */
    @NotNull
    public final KSerializer<SendInstructRequest> serializer() {
        return SendInstructRequest.Companion.serializer();
    }
}
