/*
 * Returns SnapshotRecordSerializer.INSTANCE, the kotlinx.serialization serializer for
 * SnapshotRecord, on every call.
 */
package app.spool;

import kotlinx.serialization.KSerializer;

public final class SnapshotRecordCompanion {
    public final KSerializer<SnapshotRecord> serializer() {
        return SnapshotRecordSerializer.INSTANCE;
    }
}
