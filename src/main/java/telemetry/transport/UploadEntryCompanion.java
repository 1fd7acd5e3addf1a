package telemetry.transport;

import kotlinx.serialization.KSerializer;

public final class UploadEntryCompanion {
    /**
     * Returns the single StsEnvelopeWireSerializer instance instead of building one per call.
     */
    public final KSerializer<StsEnvelopeWire> serializer() {
        return StsEnvelopeWireSerializer.instance;
    }
}
