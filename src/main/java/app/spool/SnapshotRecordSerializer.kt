package app.spool

import kotlinx.serialization.KSerializer

internal typealias SpoolRecord = SnapshotRecord

internal typealias SpoolRecordSerializer = SnapshotRecordSerializer

/**
 * The serializer of one [SnapshotRecord], shared by [Snapshot.serializers] and SnapshotRecordCompanion.
 */
internal object SnapshotRecordSerializer : KSerializer<SnapshotRecord> by SnapshotRecord.serializer()
