/*
 * Gives Java callers an object whose serializer() call forwards to StsRequest's Kotlin Companion.
 */
package telemetry.transport;

import kotlinx.serialization.KSerializer;

public final class StsRequestCompanion {
    /**
     * Returns StsRequest's plugin-generated serializer.
     */
    public final KSerializer<StsRequest> serializer() {
        return StsRequest.Companion.serializer();
    }
}
