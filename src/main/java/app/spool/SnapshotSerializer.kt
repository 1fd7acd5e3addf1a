// The plugin's serializer classes are internal to kotlinx.serialization; this object uses them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package app.spool

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Reads and writes Snapshot in the same shape a plugin-made serializer would: one structure whose
 * only element, records at index 0, is required and goes through Snapshot.serializers[0].
 */
internal object SnapshotSerializer : GeneratedSerializer<Snapshot> {
    /**
     * The element count of 1 must match the single addElement call, and index 0 is the records
     * element in both serialize and deserialize.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "cn.zalterio.opensdk.internal.telemetry.storage.SnapshotJson.Snapshot",
            this,
            1,
        )
            .apply { addElement("records", isOptional = false) }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(Snapshot.serializers[0])

    override fun serialize(encoder: Encoder, value: Snapshot) {
        val desc = descriptor
        val encoder1 = encoder.beginStructure(desc)
        // Writes the record list through the shared list serializer; there is no default check,
        // because records is required and always written.
        encoder1.encodeSerializableElement(
            desc,
            0,
            Snapshot.serializers[0] as KSerializer<List<SpoolRecord>>,
            value.records,
        )
        encoder1.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): Snapshot {
        val desc = descriptor
        val decoder1 = decoder.beginStructure(desc)
        var records: List<SpoolRecord>? = null
        var seen = 0
        val serializer = Snapshot.serializers[0] as KSerializer<List<SpoolRecord>>
        // When the decoder reports that elements arrive complete and in declared order, records is
        // read directly, with no index lookup.
        if (decoder1.decodeSequentially()) {
            records = decoder1.decodeSerializableElement(desc, 0, serializer, records)
            seen = 1
        } else {
            var go = true
            while (go) {
                // -1 ends the structure, and any other index except 0 throws
                // UnknownFieldException; a repeated records key replaces the list read before it.
                when (val index = decoder1.decodeElementIndex(desc)) {
                    -1 -> go = false
                    0 -> {
                        records = decoder1.decodeSerializableElement(desc, 0, serializer, records)
                        seen = 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        decoder1.endStructure(desc)
        // "records" is required; report it as a missing field when absent.
        if ((seen and 1) != 1) {
            // seen stays 0 when the input has no records element, for example an empty object, so
            // the library exception gets seen 0 against required mask 1.
            throwMissingFieldException(seen, 1, desc)
        }
        // Reached only after records was decoded, so this null check does not fail.
        return Snapshot(requireNotNull(records))
    }
}
