// The plugin's serializer classes are internal to kotlinx.serialization; this object uses them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package wire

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

/**
 * Hand-written in the shape of a plugin-generated serializer. Each element index 0 to 5 must name
 * the same field in four places: the descriptor, childSerializers, serialize and deserialize. The
 * constructor call at the end of deserialize must follow that order too, so any added or reordered
 * field changes all of them.
 */
object FeatureGateWireSerializer : GeneratedSerializer<FeatureGateWireData> {
    /**
     * elementsCount must equal the number of addElement calls below. The serial name is a fixed
     * string, so it does not follow the Kotlin class name.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        serialName = "cn.zalterio.opensdk.internal.api.FeatureGateWireData",
        generatedSerializer = this,
        elementsCount = 6,
    ).apply {
        // Every element is optional, so input may omit any of them. The order of these calls fixes
        // each index, for example rid is 5.
        addElement("enabled", isOptional = true)
        addElement("minSupportedVersion", isOptional = true)
        addElement("message", isOptional = true)
        addElement("refreshAfterSec", isOptional = true)
        addElement("slsEnabled", isOptional = true)
        addElement("rid", isOptional = true)
    }

    /**
     * Entry i is the serializer for element i. The two Boolean elements are non-nullable, while
     * the other four accept null.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val nullableStringSerializer = String.serializer().nullable
        val nullableIntSerializer = Int.serializer().nullable
        return arrayOf(
            Boolean.serializer(), // enabled
            nullableStringSerializer, // minSupportedVersion
            nullableStringSerializer, // message
            nullableIntSerializer, // refreshAfterSec
            Boolean.serializer(), // slsEnabled
            nullableStringSerializer, // rid
        )
    }

    /**
     * An element is written only when the format asks for defaults or the value differs from its
     * default: true for the Booleans, null for the rest. With enabled=true, slsEnabled=true and
     * all nullables null, nothing is written under a format that drops defaults. With
     * enabled=false, only element 0 is written.
     */
    override fun serialize(encoder: Encoder, value: FeatureGateWireData) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // True is treated as the default for enabled, matching its starting value in deserialize.
        if (output.shouldEncodeElementDefault(desc, 0) || !value.enabled) output.encodeBooleanElement(desc, 0, value.enabled)
        // A null value is handled by encodeNullableSerializableElement itself, so the plain String
        // serializer is passed.
        if (output.shouldEncodeElementDefault(desc, 1) || value.minSupportedVersion != null) output.encodeNullableSerializableElement(desc, 1, String.serializer(), value.minSupportedVersion)
        if (output.shouldEncodeElementDefault(desc, 2) || value.message != null) output.encodeNullableSerializableElement(desc, 2, String.serializer(), value.message)
        if (output.shouldEncodeElementDefault(desc, 3) || value.refreshAfterSec != null) output.encodeNullableSerializableElement(desc, 3, Int.serializer(), value.refreshAfterSec)
        if (output.shouldEncodeElementDefault(desc, 4) || !value.slsEnabled) output.encodeBooleanElement(desc, 4, value.slsEnabled)
        if (output.shouldEncodeElementDefault(desc, 5) || value.rid != null) output.encodeNullableSerializableElement(desc, 5, String.serializer(), value.rid)
        output.endStructure(desc)
    }

    /**
     * Nothing here checks for missing elements: a missing one keeps its default below.
     */
    override fun deserialize(decoder: Decoder): FeatureGateWireData {
        val desc = descriptor
        val input = decoder.beginStructure(desc)
        // Bit per decoded element; a missing element keeps the constructor default set here.
        var seenMask = 0
        // These starting values are the same defaults that serialize leaves out, so an omitted
        // element reads back as the value that was skipped.
        var enabled = true
        var minSupportedVersion: String? = null
        var message: String? = null
        var refreshAfterSec: Int? = null
        var slsEnabled = true
        var rid: String? = null

        // This path is taken only when the format promises every element in index order. All six
        // are then read without asking for indices.
        if (input.decodeSequentially()) {
            enabled = input.decodeBooleanElement(desc, 0)
            minSupportedVersion = input.decodeNullableSerializableElement(desc, 1, String.serializer(), minSupportedVersion)
            message = input.decodeNullableSerializableElement(desc, 2, String.serializer(), message)
            refreshAfterSec = input.decodeNullableSerializableElement(desc, 3, Int.serializer(), refreshAfterSec)
            slsEnabled = input.decodeBooleanElement(desc, 4)
            rid = input.decodeNullableSerializableElement(desc, 5, String.serializer(), rid)
            // 63 is 1+2+4+8+16+32, meaning all six bits are set, since this path reads every
            // element.
            seenMask = 63
        } else {
            // Here elements may arrive in any order or be absent. A repeated index overwrites the
            // earlier value.
            while (true) {
                // An index outside 0 to 5 is rejected with UnknownFieldException.
                when (val index = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        enabled = input.decodeBooleanElement(desc, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        minSupportedVersion = input.decodeNullableSerializableElement(desc, 1, String.serializer(), minSupportedVersion)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        message = input.decodeNullableSerializableElement(desc, 2, String.serializer(), message)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        refreshAfterSec = input.decodeNullableSerializableElement(desc, 3, Int.serializer(), refreshAfterSec)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        slsEnabled = input.decodeBooleanElement(desc, 4)
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        rid = input.decodeNullableSerializableElement(desc, 5, String.serializer(), rid)
                        seenMask = seenMask or 0x20
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // Runs only after all elements are consumed, so the decoder finishes the structure before
        // the object is built.
        input.endStructure(desc)
        // The arguments are positional and must match the constructor's parameter order.
        return FeatureGateWireData(
            enabled,
            minSupportedVersion,
            message,
            refreshAfterSec,
            slsEnabled,
            rid,
        )
    }
}
