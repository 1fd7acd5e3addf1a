package telemetry.transport;

import kotlinx.serialization.KSerializer;

public final class UploadResultCompanion {
    /**
     * Returns the single StsRequestSerializer instance instead of building one per call.
     */
    public final KSerializer<StsRequest> serializer() {
        return StsRequestSerializer.INSTANCE;
    }
}
