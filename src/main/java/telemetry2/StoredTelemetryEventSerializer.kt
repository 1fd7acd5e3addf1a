/*
 * Encodes and decodes StoredTelemetryEvent as a ten-element structure, using kotlinx.serialization
 * internals that the file-level suppression makes callable. The descriptor fixes each element's
 * index and name, and childSerializers, serialize and deserialize must all use the same index
 * order. serialize always writes the seven required elements and writes travelId, rid and
 * deferredReason only when they are non-null or when the encoder asks for defaults. deserialize
 * reads either in fixed order or by index, marks each element it sees in a bitmask, and rejects
 * input that lacks a required element before building the event.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package telemetry2

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
internal object StoredTelemetryEventSerializer : GeneratedSerializer<StoredTelemetryEvent> {

    /**
     * Element names, not property names, are the keys in name-based formats such as JSON, so
     * renaming an element here stops previously stored data from decoding as before.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("cn.zalterio.opensdk.internal.telemetry.StoredTelemetryEvent", this, 10).apply {
        addElement("wire", false)
        addElement("telemetrySessionId", false)
        // Stored under seq for the sequence property; recordedAtMs below likewise holds
        // recordedAtMillis.
        addElement("seq", false)
        addElement("dimensions", false)
        addElement("channelId", false)
        addElement("channelBinding", false)
        // The true flag makes travelId, rid and deferredReason optional so input may omit them,
        // and it must stay in step with the required mask in deserialize.
        addElement("travelId", true)
        addElement("rid", true)
        addElement("recordedAtMs", false)
        addElement("deferredReason", true)
    }

    /**
     * Listed in descriptor index order; channelId at index 4 is nullable yet required, so its
     * element must be present even when the value is null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        TelemetryWireEventSerializer,
        String.serializer(),
        Long.serializer(),
        TelemetryDimensionsSerializer,
        String.serializer().nullable,
        ChannelBinding.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        Long.serializer(),
        DeferredInfo.serializer().nullable,
    )

    override fun serialize(encoder: Encoder, value: StoredTelemetryEvent) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        composite.encodeSerializableElement(descriptor, 0, TelemetryWireEventSerializer, value.wire)
        composite.encodeStringElement(descriptor, 1, value.telemetrySessionId)
        composite.encodeLongElement(descriptor, 2, value.sequence)
        composite.encodeSerializableElement(descriptor, 3, TelemetryDimensionsSerializer, value.dimensions)
        // Written even when null, because channelId is a required element.
        composite.encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.channelId)
        composite.encodeSerializableElement(descriptor, 5, StoredTelemetryEvent.serializers[5], value.channelBinding)
        // Optional elements are skipped when null unless the encoder asks for defaults, so a null
        // travelId normally leaves no entry at all.
        if (composite.shouldEncodeElementDefault(descriptor, 6) || value.travelId != null) composite.encodeNullableSerializableElement(descriptor, 6, String.serializer(), value.travelId)
        if (composite.shouldEncodeElementDefault(descriptor, 7) || value.rid != null) composite.encodeNullableSerializableElement(descriptor, 7, String.serializer(), value.rid)
        composite.encodeLongElement(descriptor, 8, value.recordedAtMillis)
        if (composite.shouldEncodeElementDefault(descriptor, 9) || value.deferredReason != null) composite.encodeNullableSerializableElement(descriptor, 9, StoredTelemetryEvent.serializers[9], value.deferredReason)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): StoredTelemetryEvent {
        val descriptor = descriptor
        var seen = 0
        var wire: TelemetryWireEvent? = null
        var telemetrySessionId: String? = null
        // Zero only initialises; a missing seq or recordedAtMs fails the mask check instead of
        // producing 0.
        var seq: Long = 0
        var dimensions: TelemetryDimensions? = null
        var channelId: String? = null
        var channelBinding: ChannelBinding? = null
        var travelId: String? = null
        var rid: String? = null
        var recordedAtMs: Long = 0
        var deferredReason: DeferredInfo? = null
        val composite = decoder.beginStructure(descriptor)
        // A format that reports sequential decoding supplies all ten elements in index order, so
        // no index lookup happens and every element counts as present.
        if (composite.decodeSequentially()) {
            wire = composite.decodeSerializableElement(descriptor, 0, TelemetryWireEventSerializer, wire)
            telemetrySessionId = composite.decodeStringElement(descriptor, 1)
            seq = composite.decodeLongElement(descriptor, 2)
            dimensions = composite.decodeSerializableElement(descriptor, 3, TelemetryDimensionsSerializer, dimensions)
            channelId = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), channelId)
            channelBinding = composite.decodeSerializableElement(descriptor, 5, StoredTelemetryEvent.serializers[5], channelBinding)
            travelId = composite.decodeNullableSerializableElement(descriptor, 6, String.serializer(), travelId)
            rid = composite.decodeNullableSerializableElement(descriptor, 7, String.serializer(), rid)
            recordedAtMs = composite.decodeLongElement(descriptor, 8)
            deferredReason = composite.decodeNullableSerializableElement(descriptor, 9, StoredTelemetryEvent.serializers[9], deferredReason)
            // 1023 is 0x3FF, the ten low bits, one for each element index.
            seen = 1023
        } else {
            // Otherwise elements arrive in any order and may be absent; each index sets bit 1 shl
            // index, for example index 8 sets 0x100, and a repeated element is decoded again with
            // its earlier value passed in.
            while (true) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    0 -> { wire = composite.decodeSerializableElement(descriptor, 0, TelemetryWireEventSerializer, wire); seen = seen or 0x1 }
                    1 -> { telemetrySessionId = composite.decodeStringElement(descriptor, 1); seen = seen or 0x2 }
                    2 -> { seq = composite.decodeLongElement(descriptor, 2); seen = seen or 0x4 }
                    3 -> { dimensions = composite.decodeSerializableElement(descriptor, 3, TelemetryDimensionsSerializer, dimensions); seen = seen or 0x8 }
                    4 -> { channelId = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), channelId); seen = seen or 0x10 }
                    5 -> { channelBinding = composite.decodeSerializableElement(descriptor, 5, StoredTelemetryEvent.serializers[5], channelBinding); seen = seen or 0x20 }
                    6 -> { travelId = composite.decodeNullableSerializableElement(descriptor, 6, String.serializer(), travelId); seen = seen or 0x40 }
                    7 -> { rid = composite.decodeNullableSerializableElement(descriptor, 7, String.serializer(), rid); seen = seen or 0x80 }
                    8 -> { recordedAtMs = composite.decodeLongElement(descriptor, 8); seen = seen or 0x100 }
                    9 -> { deferredReason = composite.decodeNullableSerializableElement(descriptor, 9, StoredTelemetryEvent.serializers[9], deferredReason); seen = seen or 0x200 }
                    // DECODE_DONE ends the loop, and any index outside 0 to 9 throws
                    // UnknownFieldException.
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // With only travelId absent, seen is 0x3BF and 0x3BF and 0x13F gives 0x13F, so decoding
        // succeeds; with channelId absent, seen is 0x3EF, the masked value is 0x12F and the check
        // below throws.
        composite.endStructure(descriptor)
        // Elements 0-5 and 8 are required; 6, 7 and 9 are optional.
        if ((seen and 0x13F) != 0x13F) throwMissingFieldException(seen, 0x13F, descriptor)
        // Once the mask check passes, every required non-null element has been decoded, so these
        // requireNotNull calls only narrow the types.
        return StoredTelemetryEvent(requireNotNull(wire), requireNotNull(telemetrySessionId), seq, requireNotNull(dimensions), channelId, requireNotNull(channelBinding), travelId, rid, recordedAtMs, deferredReason)
    }
}
