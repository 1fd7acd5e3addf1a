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
 * The same plugin-style shape, here for RtcConfigWire with nine optional elements. Index 0 to 8
 * must mean the same field in the descriptor, childSerializers, serialize, deserialize and the
 * constructor call. Reordering one field means changing all of them together.
 */
object RtcConfigWireSerializer : GeneratedSerializer<RtcConfigWire> {
    /**
     * elementsCount 9 must equal the number of addElement calls below. The fixed serial name does
     * not follow the Kotlin class name.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        serialName = "cn.zalterio.opensdk.internal.api.RtcConfigWire",
        generatedSerializer = this,
        elementsCount = 9,
    ).apply {
        // Each call's position sets the element's index, from channelId at 0 through expireAt at
        // 8.
        addElement("channelId", isOptional = true)
        addElement("appId", isOptional = true)
        addElement("token", isOptional = true)
        addElement("userId", isOptional = true)
        addElement("nonce", isOptional = true)
        addElement("timestamp", isOptional = true)
        addElement("role", isOptional = true)
        addElement("username", isOptional = true)
        addElement("expireAt", isOptional = true)
    }

    /**
     * Entry i is the serializer for element i. Timestamp (5) and expireAt (8) use nullable Long,
     * and the other seven use nullable String.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val nullableStringSerializer = String.serializer().nullable
        val nullableLongSerializer = Long.serializer().nullable
        return arrayOf(
            nullableStringSerializer, // channelId
            nullableStringSerializer, // appId
            nullableStringSerializer, // token
            nullableStringSerializer, // userId
            nullableStringSerializer, // nonce
            nullableLongSerializer, // timestamp
            nullableStringSerializer, // role
            nullableStringSerializer, // username
            nullableLongSerializer, // expireAt
        )
    }

    /**
     * Every field's default is taken as null here. An element is written when it is non-null or
     * when the format asks for defaults. A value with only token and expireAt set writes just
     * elements 2 and 8 under a format that drops defaults. An all-null value writes an empty
     * structure.
     */
    override fun serialize(encoder: Encoder, value: RtcConfigWire) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        if (output.shouldEncodeElementDefault(desc, 0) || value.channelId != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), value.channelId)
        if (output.shouldEncodeElementDefault(desc, 1) || value.appId != null) output.encodeNullableSerializableElement(desc, 1, String.serializer(), value.appId)
        if (output.shouldEncodeElementDefault(desc, 2) || value.token != null) output.encodeNullableSerializableElement(desc, 2, String.serializer(), value.token)
        if (output.shouldEncodeElementDefault(desc, 3) || value.userId != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), value.userId)
        if (output.shouldEncodeElementDefault(desc, 4) || value.nonce != null) output.encodeNullableSerializableElement(desc, 4, String.serializer(), value.nonce)
        // Long.serializer() here must agree with the nullable Long entries for elements 5 and 8 in
        // childSerializers.
        if (output.shouldEncodeElementDefault(desc, 5) || value.timestamp != null) output.encodeNullableSerializableElement(desc, 5, Long.serializer(), value.timestamp)
        if (output.shouldEncodeElementDefault(desc, 6) || value.role != null) output.encodeNullableSerializableElement(desc, 6, String.serializer(), value.role)
        if (output.shouldEncodeElementDefault(desc, 7) || value.username != null) output.encodeNullableSerializableElement(desc, 7, String.serializer(), value.username)
        // This pairs with beginStructure above and must use the same descriptor.
        if (output.shouldEncodeElementDefault(desc, 8) || value.expireAt != null) output.encodeNullableSerializableElement(desc, 8, Long.serializer(), value.expireAt)
        output.endStructure(desc)
    }

    /**
     * All nine locals start at null and are filled with whatever the decoder supplies. An absent
     * element and an explicit null both end up null, so the two cases cannot be told apart
     * afterwards.
     */
    override fun deserialize(decoder: Decoder): RtcConfigWire {
        val desc = descriptor
        val input = decoder.beginStructure(desc)
        // Bit per decoded element; the constructor fills in defaults for the missing ones.
        var seenMask = 0
        var channelId: String? = null
        var appId: String? = null
        var token: String? = null
        var userId: String? = null
        var nonce: String? = null
        var timestamp: Long? = null
        var role: String? = null
        var username: String? = null
        var expireAt: Long? = null

        // Used only when the format promises every element in index order. Each of the nine is
        // then read once, without looking up indices.
        if (input.decodeSequentially()) {
            channelId = input.decodeNullableSerializableElement(desc, 0, String.serializer(), channelId)
            appId = input.decodeNullableSerializableElement(desc, 1, String.serializer(), appId)
            token = input.decodeNullableSerializableElement(desc, 2, String.serializer(), token)
            userId = input.decodeNullableSerializableElement(desc, 3, String.serializer(), userId)
            nonce = input.decodeNullableSerializableElement(desc, 4, String.serializer(), nonce)
            timestamp = input.decodeNullableSerializableElement(desc, 5, Long.serializer(), timestamp)
            role = input.decodeNullableSerializableElement(desc, 6, String.serializer(), role)
            username = input.decodeNullableSerializableElement(desc, 7, String.serializer(), username)
            expireAt = input.decodeNullableSerializableElement(desc, 8, Long.serializer(), expireAt)
            // 511 is 2^9 - 1, meaning the nine low bits are set, since this path reads every
            // element.
            seenMask = 511
        } else {
            // Here the decoder yields the index of each element it finds until DECODE_DONE.
            // Missing elements keep their null, and a repeated element replaces the earlier value.
            while (true) {
                // An index outside 0 to 8 is rejected with UnknownFieldException.
                when (val index = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        channelId = input.decodeNullableSerializableElement(desc, 0, String.serializer(), channelId)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        appId = input.decodeNullableSerializableElement(desc, 1, String.serializer(), appId)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        token = input.decodeNullableSerializableElement(desc, 2, String.serializer(), token)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        userId = input.decodeNullableSerializableElement(desc, 3, String.serializer(), userId)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        nonce = input.decodeNullableSerializableElement(desc, 4, String.serializer(), nonce)
                        seenMask = seenMask or 0x10
                    }
                    // Each branch sets the bit 1 shl index. For index 5 that is 0x20 = 32, and
                    // index 8 gives 0x100 = 256.
                    5 -> {
                        timestamp = input.decodeNullableSerializableElement(desc, 5, Long.serializer(), timestamp)
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        role = input.decodeNullableSerializableElement(desc, 6, String.serializer(), role)
                        seenMask = seenMask or 0x40
                    }
                    7 -> {
                        username = input.decodeNullableSerializableElement(desc, 7, String.serializer(), username)
                        seenMask = seenMask or 0x80
                    }
                    8 -> {
                        expireAt = input.decodeNullableSerializableElement(desc, 8, Long.serializer(), expireAt)
                        seenMask = seenMask or 0x100
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // Closes the structure after the last element, before the object is built.
        input.endStructure(desc)
        // The arguments are positional and must follow the constructor's parameter order. Swapping
        // two String? fields, such as token and nonce, would still compile but put each value in
        // the wrong field.
        return RtcConfigWire(
            channelId,
            appId,
            token,
            userId,
            nonce,
            timestamp,
            role,
            username,
            expireAt,
        )
    }
}
