package app.spool

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.internal.ArrayListSerializer

@Serializable
internal data class Snapshot(val records: List<SpoolRecord>) {

    companion object {
        /**
         * Position 0 matches the "records" element, and SnapshotSerializer reads this entry by
         * index.
         */
        val serializers: Array<KSerializer<*>> =
            arrayOf(ArrayListSerializer(SpoolRecordSerializer))
    }
}
