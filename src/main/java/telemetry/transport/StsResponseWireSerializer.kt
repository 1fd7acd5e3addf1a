// The plugin's serializer classes are internal to kotlinx.serialization; this object uses them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package telemetry.transport

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Hand-written serializer for StsResponseWire with nine elements in a fixed index order: indices 0
 * to 6 are required strings, and 7 and 8 are optional nullable strings. The descriptor,
 * childSerializers, serialize and deserialize all use these same indices.
 */
internal object StsResponseWireSerializer : GeneratedSerializer<StsResponseWire> {
    /**
     * Element names and their order fix the indices used below, and the count 9 must equal the
     * number of addElement calls.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "cn.zalterio.opensdk.internal.telemetry.transport.StsResponseWire",
            this,
            9,
        )
            .apply {
                // These uppercase names match the @SerialName values on the credential properties,
                // so the input key AccessKeyId maps to index 0.
                addElement("AccessKeyId", isOptional = false)
                addElement("AccessKeySecret", isOptional = false)
                addElement("SecurityToken", isOptional = false)
                addElement("Expiration", isOptional = false)
                addElement("endpoint", isOptional = false)
                addElement("project", isOptional = false)
                addElement("logstore", isOptional = false)
                // topic and source are optional because their constructor defaults are null; if a
                // key is missing, its field stays null.
                addElement("topic", isOptional = true)
                addElement("source", isOptional = true)
            }

    /**
     * The order must match the descriptor: seven plain string serializers, then nullable ones for
     * topic and source.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val string = StringSerializer
        return arrayOf(
            string, string, string, string, string, string, string,
            string.nullable, string.nullable,
        )
    }

    override fun serialize(encoder: Encoder, value: StsResponseWire) {
        val desc = descriptor
        val encoder1 = encoder.beginStructure(desc)
        // Required elements are always written, in index order 0 to 6.
        encoder1.encodeStringElement(desc, 0, value.accessKeyId)
        encoder1.encodeStringElement(desc, 1, value.accessKeySecret)
        encoder1.encodeStringElement(desc, 2, value.securityToken)
        encoder1.encodeStringElement(desc, 3, value.expiration)
        encoder1.encodeStringElement(desc, 4, value.endpoint)
        encoder1.encodeStringElement(desc, 5, value.project)
        encoder1.encodeStringElement(desc, 6, value.logstore)
        // topic is written when the encoder asks for default values or when it is non-null;
        // otherwise a null topic is left out entirely, and source at index 8 follows the same
        // rule.
        if (encoder1.shouldEncodeElementDefault(desc, 7) || value.topic != null) {
            encoder1.encodeNullableSerializableElement(desc, 7, StringSerializer, value.topic)
        }
        if (encoder1.shouldEncodeElementDefault(desc, 8) || value.source != null) {
            encoder1.encodeNullableSerializableElement(desc, 8, StringSerializer, value.source)
        }
        encoder1.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): StsResponseWire {
        val desc = descriptor
        // Bit i of seen marks that element i was decoded: bits 0 to 6 (0x7f) are the required
        // fields, 0x80 is topic and 0x100 is source.
        var seen = 0
        var ak: String? = null
        var aks: String? = null
        var st: String? = null
        var exp: String? = null
        var ep: String? = null
        var proj: String? = null
        var ls: String? = null
        var topic: String? = null
        var source: String? = null

        val decoder1 = decoder.beginStructure(desc)
        // In sequential mode every element arrives in order, so all nine bits are set at once; 511
        // is 0x1FF.
        if (decoder1.decodeSequentially()) {
            ak = decoder1.decodeStringElement(desc, 0)
            aks = decoder1.decodeStringElement(desc, 1)
            st = decoder1.decodeStringElement(desc, 2)
            exp = decoder1.decodeStringElement(desc, 3)
            ep = decoder1.decodeStringElement(desc, 4)
            proj = decoder1.decodeStringElement(desc, 5)
            ls = decoder1.decodeStringElement(desc, 6)
            topic = decoder1.decodeNullableSerializableElement(desc, 7, StringSerializer, topic)
            source = decoder1.decodeNullableSerializableElement(desc, 8, StringSerializer, source)
            seen = 511
        } else {
            var go = true
            while (go) {
                // Each index sets only its own bit; -1 ends the loop, and any other unlisted index
                // throws UnknownFieldException. A key repeated in the input overwrites the earlier
                // value and sets the same bit again.
                when (val index = decoder1.decodeElementIndex(desc)) {
                    -1 -> go = false
                    0 -> {
                        ak = decoder1.decodeStringElement(desc, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        aks = decoder1.decodeStringElement(desc, 1)
                        seen = seen or 0x2
                    }
                    2 -> {
                        st = decoder1.decodeStringElement(desc, 2)
                        seen = seen or 0x4
                    }
                    3 -> {
                        exp = decoder1.decodeStringElement(desc, 3)
                        seen = seen or 0x8
                    }
                    4 -> {
                        ep = decoder1.decodeStringElement(desc, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        proj = decoder1.decodeStringElement(desc, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        ls = decoder1.decodeStringElement(desc, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        topic = decoder1.decodeNullableSerializableElement(desc, 7, StringSerializer, topic)
                        seen = seen or 0x80
                    }
                    8 -> {
                        source = decoder1.decodeNullableSerializableElement(desc, 8, StringSerializer, source)
                        seen = seen or 0x100
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed before validation, so the decoder finishes reading the object
        // before any missing-field error.
        decoder1.endStructure(desc)

        // The first seven elements are required.
        if ((seen and 0x7f) != 127) {
            // For example, input without project sets bits 0 to 4 and 6, so seen and 0x7f is 0x5f
            // (95), not 127, and the library exception works out the absent element from seen and
            // the required mask.
            throwMissingFieldException(seen, 127, desc)
        }

        // The non-null assertions hold here because all seven required bits were checked above;
        // topic and source stay null when they were absent.
        return StsResponseWire(
            accessKeyId = requireNotNull(ak),
            accessKeySecret = requireNotNull(aks),
            securityToken = requireNotNull(st),
            expiration = requireNotNull(exp),
            endpoint = requireNotNull(ep),
            project = requireNotNull(proj),
            logstore = requireNotNull(ls),
            topic = topic,
            source = source,
        )
    }
}
