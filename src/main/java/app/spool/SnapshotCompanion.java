/*
 * Returns SnapshotSerializer.INSTANCE, the kotlinx.serialization serializer for Snapshot, on every
 * call.
 */
package app.spool;

import kotlinx.serialization.KSerializer;

public final class SnapshotCompanion {
    public final KSerializer<Snapshot> serializer() {
        return SnapshotSerializer.INSTANCE;
    }
}
