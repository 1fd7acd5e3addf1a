// ArrayListSerializer is internal to kotlinx.serialization; the records list uses it directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package app.spool

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.internal.ArrayListSerializer

/**
 * Snapshot has no generated serializer; SnapshotSerializer encodes it as a structure with the
 * single element records.
 */
@Serializable(with = SnapshotSerializer::class)
internal data class Snapshot(val records: List<SpoolRecord>) {

    companion object {
        /**
         * Shared by SnapshotSerializer's three methods; index 0 is the list serializer for
         * records, which handles each item through SpoolRecordSerializer.
         */
        val serializers: Array<KSerializer<*>> =
            arrayOf(ArrayListSerializer(SpoolRecordSerializer))
    }
}
