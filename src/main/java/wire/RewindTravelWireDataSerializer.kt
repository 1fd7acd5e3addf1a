// The plugin's serializer classes are internal to kotlinx.serialization; this object uses them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package wire

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Serializer for [RewindTravelWireData] in the form the serialization plugin generates.
 */
object RewindTravelWireDataSerializer : GeneratedSerializer<RewindTravelWireData> {
    /**
     * The descriptor lists three elements in this order, so indices 0, 1 and 2 in serialize and
     * deserialize mean encryptedTravelId, status and resumedAtSec; the false flag marks each one
     * as not optional, which is why deserialize needs all three.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "cn.zalterio.opensdk.internal.api.RewindTravelWireData",
            this,
            3,
        ).apply {
            addElement("encryptedTravelId", false)
            addElement("status", false)
            addElement("resumedAtSec", false)
        }

    /**
     * The order must match the descriptor's indices: two string serializers, then one double
     * serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(StringSerializer, StringSerializer, DoubleSerializer)

    /**
     * Writes all three elements in index order inside one structure and skips none, since no
     * element has a default.
     */
    override fun serialize(encoder: Encoder, value: RewindTravelWireData) {
        val desc = descriptor
        val composite = encoder.beginStructure(desc)
        composite.encodeStringElement(desc, 0, value.encryptedTravelId)
        composite.encodeStringElement(desc, 1, value.status)
        composite.encodeDoubleElement(desc, 2, value.resumedAtSec)
        composite.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): RewindTravelWireData {
        val desc = descriptor
        val composite = decoder.beginStructure(desc)
        var encryptedTravelId: String? = null
        var status: String? = null
        // Stays 0.0 until element 2 is read; if element 2 never arrives, the seen check below
        // throws before this value is used.
        var resumedAtSec = 0.0
        // Bit i is set once element i has been read
        var seen = 0
        // A decoder that reports sequential decoding supplies every element in index order, so all
        // three are read directly and seen is set to 7, with bits 0, 1 and 2 set.
        if (composite.decodeSequentially()) {
            encryptedTravelId = composite.decodeStringElement(desc, 0)
            status = composite.decodeStringElement(desc, 1)
            resumedAtSec = composite.decodeDoubleElement(desc, 2)
            seen = 7
        } else {
            var going = true
            while (going) {
                // Otherwise the decoder hands out indices in any order until DECODE_DONE; each
                // read sets bit 1 shl index, a repeated index overwrites the earlier value, and an
                // index outside 0..2 throws UnknownFieldException.
                when (val decoded = composite.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> going = false
                    0 -> {
                        encryptedTravelId = composite.decodeStringElement(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        status = composite.decodeStringElement(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        resumedAtSec = composite.decodeDoubleElement(desc, 2)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(decoded)
                }
            }
        }
        // The structure is closed before the required-field check, so the check sees every element
        // the input held; for example, input with only encryptedTravelId and status leaves seen at
        // 3, and element 2 is reported missing.
        composite.endStructure(desc)
        // All three elements are required; a missing one fails like the generated serializer.
        if (seen != 7) throwMissingFieldException(seen, 7, desc)
        // The !! assertions cannot fail here, because seen equal to 7 means both string variables
        // were assigned.
        return RewindTravelWireData(
            encryptedTravelId!!,
            status!!,
            resumedAtSec,
        )
    }
}
