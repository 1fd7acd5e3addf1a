/*
 * Exposes FeatureGateRequest's serializer through an instance method that forwards to
 * FeatureGateRequest.Companion.serializer(); it holds no state.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class FeatureGateRequestCompanion {
    /**
     * Returns the plugin-generated serializer held by FeatureGateRequest.Companion.
     */
    @NotNull
    public final KSerializer<FeatureGateRequest> serializer() {
        return FeatureGateRequest.Companion.serializer();
    }
}
