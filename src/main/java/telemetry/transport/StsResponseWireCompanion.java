/*
 * Returns StsResponseWireSerializer.INSTANCE, the kotlinx.serialization serializer for
 * StsResponseWire, on every call.
 */
package telemetry.transport;

import kotlinx.serialization.KSerializer;

public final class StsResponseWireCompanion {
    public final KSerializer<StsResponseWire> serializer() {
        return StsResponseWireSerializer.INSTANCE;
    }
}
