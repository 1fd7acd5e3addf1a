// The plugin's serializer classes are internal to kotlinx.serialization; this object uses them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(InternalSerializationApi::class)

package wire

import cn.zalterio.opensdk.TravelStatusValue
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer
import app.travel.RtcStreamStatus
import app.travel.ValueMapper

/**
 * Serializer for [TravelStatusWireData] in the form the serialization plugin generates.
 */
object TravelStatusWireDataSerializer : GeneratedSerializer<TravelStatusWireData> {
    /**
     * Fifteen elements, indexed 0 to 14; these indices must agree with childSerializers, serialize
     * and deserialize, which all address elements by number.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "cn.zalterio.opensdk.internal.api.TravelStatusWireData",
            this,
            15,
        ).apply {
            // Elements 0 and 1 are the only ones marked not optional, so they are the only ones
            // deserialize demands.
            addElement("encryptedTravelId", false)
            addElement("status", false)
            // From index 2 on, every element is marked optional: it may be absent from the input,
            // and serialize may leave it out when it equals its default.
            addElement("rtcStatus", true)
            addElement("mode", true)
            addElement("createdAt", true)
            addElement("startedAt", true)
            addElement("elapsedSec", true)
            addElement("currentScriptRevision", true)
            addElement("stream", true)
            addElement("rtcConfig", true)
            addElement("metadata", true)
            addElement("errorCode", true)
            addElement("errorMessage", true)
            // Element 13 is named "normalizedStatus" on the wire and is held in normalizedStatus.
            addElement("normalizedStatus", true)
            // Element 14 is the last one; its serializer comes from
            // TravelStatusWireData.serializers rather than a fixed object.
            addElement("rtcStreamStatus", true)
        }

    /**
     * Returns one serializer per element in descriptor order; nullable wrappers mark elements
     * whose value may be null, while elapsedSec, metadata, normalizedStatus and rtcStreamStatus
     * use non-null serializers.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // Only entry 14 of this array is used, and the !! throws if that entry is null.
        val s = TravelStatusWireData.serializers
        return arrayOf(
            StringSerializer, // 0 encryptedTravelId
            StringSerializer, // 1 status
            StringSerializer.nullable,
            ModeWireSerializer.nullable, // 3
            StringSerializer.nullable, // 4 createdAt
            StringSerializer.nullable, // 5 startedAt
            DoubleSerializer, // 6 elapsedSec
            IntSerializer.nullable, // 7
            TravelStreamWire.serializer().nullable, // 8
            RtcConfigWireSerializer.nullable, // 9
            JsonObjectSerializer, // 10 metadata
            LenientStringTransformer.nullable, // 11 errorCode
            LenientNullableStringSerializer, // 12 errorMessage
            TravelStatusValue.serializer(), // 13 normalizedStatus
            s[14]!!, // 14 rtcStreamStatus
        )
    }

    /**
     * Elements 0 and 1 are always written; each later element is written when the format asks for
     * defaults through shouldEncodeElementDefault or when the value differs from its default, so
     * with defaults off a null mode and an elapsedSec of 0.0 are both left out.
     */
    override fun serialize(encoder: Encoder, value: TravelStatusWireData) {
        val desc = descriptor
        val c = encoder.beginStructure(desc)
        val s = TravelStatusWireData.serializers
        c.encodeStringElement(desc, 0, value.encryptedTravelId)
        c.encodeStringElement(desc, 1, value.status)
        // The default for elements 2 to 5, 7 to 9, 11 and 12 is null, so any non-null value among
        // them is written.
        if (c.shouldEncodeElementDefault(desc, 2) || value.rtcStatus != null) {
            c.encodeNullableSerializableElement<String>(desc, 2, StringSerializer, value.rtcStatus)
        }
        if (c.shouldEncodeElementDefault(desc, 3) || value.mode != null) {
            c.encodeNullableSerializableElement<String>(desc, 3, ModeWireSerializer, value.mode)
        }
        if (c.shouldEncodeElementDefault(desc, 4) || value.createdAt != null) {
            c.encodeNullableSerializableElement<String>(desc, 4, StringSerializer, value.createdAt)
        }
        if (c.shouldEncodeElementDefault(desc, 5) || value.startedAt != null) {
            c.encodeNullableSerializableElement<String>(desc, 5, StringSerializer, value.startedAt)
        }
        // Uses compareTo rather than !=, so -0.0, which compares below 0.0, and NaN both count as
        // non-default and are written, while 0.0 itself is left out when defaults are off.
        if (c.shouldEncodeElementDefault(desc, 6) || value.elapsedSec.compareTo(0.0) != 0) {
            c.encodeDoubleElement(desc, 6, value.elapsedSec)
        }
        if (c.shouldEncodeElementDefault(desc, 7) || value.currentScriptRevision != null) {
            c.encodeNullableSerializableElement<Int>(desc, 7, IntSerializer, value.currentScriptRevision)
        }
        if (c.shouldEncodeElementDefault(desc, 8) || value.stream != null) {
            c.encodeNullableSerializableElement<TravelStreamWire>(desc, 8, TravelStreamWire.serializer(), value.stream)
        }
        if (c.shouldEncodeElementDefault(desc, 9) || value.rtcConfig != null) {
            c.encodeNullableSerializableElement<RtcConfigWire>(desc, 9, RtcConfigWireSerializer, value.rtcConfig)
        }
        // JsonObject equality compares content, so metadata with at least one key is written and
        // an empty object is left out.
        if (c.shouldEncodeElementDefault(desc, 10) || value.metadata != JsonObject(emptyMap())) {
            c.encodeSerializableElement<JsonObject>(desc, 10, JsonObjectSerializer, value.metadata)
        }
        if (c.shouldEncodeElementDefault(desc, 11) || value.errorCode != null) {
            c.encodeNullableSerializableElement<JsonElement>(desc, 11, LenientStringTransformer, value.errorCode)
        }
        if (c.shouldEncodeElementDefault(desc, 12) || value.errorMessage != null) {
            c.encodeNullableSerializableElement<String>(desc, 12, LenientNullableStringSerializer, value.errorMessage)
        }
        // The default for normalizedStatus is what parseTravelStatus gives for status, so a value that
        // matches status is left out.
        if (c.shouldEncodeElementDefault(desc, 13) || value.normalizedStatus != ValueMapper.parseTravelStatus(value.status)) {
            c.encodeSerializableElement<TravelStatusValue>(desc, 13, TravelStatusValue.serializer(), value.normalizedStatus)
        }
        // Same rule as the other elements in inverted form: with defaults off, rtcStreamStatus is
        // written only when it differs from what parseStreamStatus gives for rtcStatus; with
        // defaults on, it is always written.
        if (!c.shouldEncodeElementDefault(desc, 14)) {
            // The default is the stream status derived from rtcStatus
            if (value.rtcStreamStatus != RtcStreamStatus.parseStreamStatus(value.rtcStatus)) {
                // The cast is unchecked, so nothing here verifies that entry 14 is a serializer
                // for RtcStreamStatus.
                c.encodeSerializableElement(desc, 14, s[14] as KSerializer<RtcStreamStatus>, value.rtcStreamStatus)
            }
        } else {
            c.encodeSerializableElement(desc, 14, s[14] as KSerializer<RtcStreamStatus>, value.rtcStreamStatus)
        }
        // Closing the structure after element 14 completes the output with elements written in
        // index order.
        c.endStructure(desc)
    }

    /**
     * Reads elements into local variables, records which ones arrived in the seen bit mask,
     * requires encryptedTravelId and status, and builds the result with defaults for the rest:
     * elapsedSec 0.0, metadata an empty JsonObject, and the other nullable fields null.
     */
    override fun deserialize(decoder: Decoder): TravelStatusWireData {
        val desc = descriptor
        val c = decoder.beginStructure(desc)
        val s = TravelStatusWireData.serializers
        var reqEncId: String? = null
        var reqStatus: String? = null
        var optRtcStatus: String? = null
        var optMode: String? = null
        var optCreatedAt: String? = null
        var optStartedAt: String? = null
        // This 0.0 is the same value serialize treats as the elapsedSec default, so an omitted
        // elapsedSec reads back unchanged.
        var optElapsedSec = 0.0
        var optCurrentScriptRevision: Int? = null
        var normalizedStatus: TravelStatusValue? = null
        var optStream: TravelStreamWire? = null
        var optRtcConfig: RtcConfigWire? = null
        var optErrorMessage: String? = null
        var optErrorCode: JsonElement? = null
        // Null here means metadata was not read; the return replaces it with an empty JsonObject,
        // the same value serialize leaves out.
        var optMetadata: JsonObject? = null
        var optRtcStreamStatus: RtcStreamStatus? = null
        // Bit i is set once element i has been read
        var seen = 0
        // With sequential decoding every element, optional ones included, is read in index order,
        // so seen becomes 32767, which is 2^15 - 1 with all fifteen bits set.
        if (c.decodeSequentially()) {
            reqEncId = c.decodeStringElement(desc, 0)
            reqStatus = c.decodeStringElement(desc, 1)
            optRtcStatus = c.decodeNullableSerializableElement<String>(desc, 2, StringSerializer, optRtcStatus)
            optMode = c.decodeNullableSerializableElement<String>(desc, 3, ModeWireSerializer, optMode)
            optCreatedAt = c.decodeNullableSerializableElement<String>(desc, 4, StringSerializer, optCreatedAt)
            optStartedAt = c.decodeNullableSerializableElement<String>(desc, 5, StringSerializer, optStartedAt)
            optElapsedSec = c.decodeDoubleElement(desc, 6)
            optCurrentScriptRevision =
                c.decodeNullableSerializableElement<Int>(desc, 7, IntSerializer, optCurrentScriptRevision)
            optStream = c.decodeNullableSerializableElement<TravelStreamWire>(desc, 8, TravelStreamWire.serializer(), optStream)
            optRtcConfig = c.decodeNullableSerializableElement<RtcConfigWire>(desc, 9, RtcConfigWireSerializer, optRtcConfig)
            optMetadata = c.decodeSerializableElement<JsonObject>(desc, 10, JsonObjectSerializer, optMetadata)
            optErrorCode = c.decodeNullableSerializableElement<JsonElement>(desc, 11, LenientStringTransformer, optErrorCode)
            optErrorMessage = c.decodeNullableSerializableElement<String>(desc, 12, LenientNullableStringSerializer, optErrorMessage)
            normalizedStatus = c.decodeSerializableElement<TravelStatusValue>(desc, 13, TravelStatusValue.serializer(), null)
            optRtcStreamStatus = c.decodeSerializableElement(desc, 14, s[14]!!, optRtcStreamStatus) as RtcStreamStatus?
            seen = 32767
        } else {
            // Otherwise indices may come in any order; each case reads with the same serializer as
            // the sequential branch and sets bit 1 shl index, so index 10 sets 0x400.
            loop@
            while (true) {
                // DECODE_DONE breaks out of the labeled loop, and any index outside 0..14 throws
                // UnknownFieldException; a repeated index passes the value already read as the
                // previous value to the decode call.
                when (val index = c.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        reqEncId = c.decodeStringElement(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        reqStatus = c.decodeStringElement(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        optRtcStatus =
                            c.decodeNullableSerializableElement<String>(desc, 2, StringSerializer, optRtcStatus)
                        seen = seen or 4
                    }
                    3 -> {
                        optMode = c.decodeNullableSerializableElement<String>(desc, 3, ModeWireSerializer, optMode)
                        // From here the masks are written in hex but still follow 1 shl index,
                        // from 0x8 for index 3 up to 0x4000 for index 14.
                        seen = seen or 0x8
                    }
                    4 -> {
                        optCreatedAt =
                            c.decodeNullableSerializableElement<String>(desc, 4, StringSerializer, optCreatedAt)
                        seen = seen or 0x10
                    }
                    5 -> {
                        optStartedAt =
                            c.decodeNullableSerializableElement<String>(desc, 5, StringSerializer, optStartedAt)
                        seen = seen or 0x20
                    }
                    6 -> {
                        optElapsedSec = c.decodeDoubleElement(desc, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        optCurrentScriptRevision =
                            c.decodeNullableSerializableElement<Int>(desc, 7, IntSerializer, optCurrentScriptRevision)
                        seen = seen or 0x80
                    }
                    8 -> {
                        optStream =
                            c.decodeNullableSerializableElement<TravelStreamWire>(desc, 8, TravelStreamWire.serializer(), optStream)
                        seen = seen or 0x100
                    }
                    9 -> {
                        optRtcConfig =
                            c.decodeNullableSerializableElement<RtcConfigWire>(desc, 9, RtcConfigWireSerializer, optRtcConfig)
                        seen = seen or 0x200
                    }
                    10 -> {
                        optMetadata =
                            c.decodeSerializableElement<JsonObject>(desc, 10, JsonObjectSerializer, optMetadata)
                        seen = seen or 0x400
                    }
                    11 -> {
                        optErrorCode =
                            c.decodeNullableSerializableElement<JsonElement>(desc, 11, LenientStringTransformer, optErrorCode)
                        seen = seen or 0x800
                    }
                    12 -> {
                        optErrorMessage =
                            c.decodeNullableSerializableElement<String>(desc, 12, LenientNullableStringSerializer, optErrorMessage)
                        seen = seen or 0x1000
                    }
                    13 -> {
                        normalizedStatus = c.decodeSerializableElement<TravelStatusValue>(desc, 13, TravelStatusValue.serializer(), normalizedStatus)
                        seen = seen or 0x2000
                    }
                    14 -> {
                        optRtcStreamStatus =
                            c.decodeSerializableElement(desc, 14, s[14]!!, optRtcStreamStatus) as RtcStreamStatus?
                        seen = seen or 0x4000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed before the required-field check, so the check runs only after
        // the decoder has consumed the whole input object.
        c.endStructure(desc)
        // encryptedTravelId and status are required; a missing one fails like the generated
        // serializer. normalizedStatus and rtcStreamStatus are derived again from status and rtcStatus.
        if ((seen and 3) != 3) throwMissingFieldException(seen, 3, desc)
        // The !! assertions cannot fail because bits 0 and 1 passed the check; for example, input
        // holding only encryptedTravelId and status gives seen 3, passes the check, and yields
        // null or default values for every other field.
        return TravelStatusWireData(
            reqEncId!!,
            reqStatus!!,
            optRtcStatus,
            optMode,
            optCreatedAt,
            optStartedAt,
            optElapsedSec,
            optCurrentScriptRevision,
            optStream,
            optRtcConfig,
            optMetadata ?: JsonObject(emptyMap()),
            optErrorCode,
            optErrorMessage,
        )
    }
}
