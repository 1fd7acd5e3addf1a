package wire;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PackedTokenCompanion {
    /**
     * Returns the plugin-generated serializer held by PackedToken.Companion.
     */
    @NotNull
    public final KSerializer<PackedToken> serializer() {
        return PackedToken.Companion.serializer();
    }
}
