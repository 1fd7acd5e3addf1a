/*
 * Returns the FeatureGateWireSerializer singleton as the KSerializer for FeatureGateWireData.
 */
package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class FeatureGateWireDataCompanion {
    @NotNull
    public final KSerializer<FeatureGateWireData> serializer() {
        return FeatureGateWireSerializer.INSTANCE;
    }
}
