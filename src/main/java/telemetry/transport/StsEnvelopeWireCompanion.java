/*
 * Gives Java callers an object whose serializer() call forwards to StsEnvelopeWire's Kotlin
 * Companion.
 */
package telemetry.transport;

import kotlinx.serialization.KSerializer;

public final class StsEnvelopeWireCompanion {
    /**
     * Returns StsEnvelopeWire's plugin-generated serializer.
     */
    public final KSerializer<StsEnvelopeWire> serializer() {
        return StsEnvelopeWire.Companion.serializer();
    }
}
