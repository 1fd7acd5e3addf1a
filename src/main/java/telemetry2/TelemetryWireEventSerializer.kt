/*
 * Converts telemetry event objects to and from a structured format with kotlinx.serialization,
 * using a fixed schema of 38 named elements. The descriptor, childSerializers, serialize and both
 * branches of deserialize all refer to the same element indices 0 to 37, so each index must mean
 * the same field in every one of them. Encoding always writes the first four elements. It writes
 * each later element only when it differs from its default, or when the format asks for defaults.
 * Decoding collects elements into nullable locals, then builds the event, rejecting missing
 * required fields and filling absent optional ones with the same defaults the encoder leaves out.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package telemetry2

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import telemetry.EventName
import telemetry.EventRole

/**
 * Opting in is required because the object implements GeneratedSerializer and builds a
 * PluginGeneratedSerialDescriptor, both marked as internal serialization API; the file-level
 * Suppress lets these internal classes be referenced from this module.
 */
@OptIn(InternalSerializationApi::class)
internal object TelemetryWireEventSerializer : GeneratedSerializer<TelemetryWireEvent> {
    /**
     * The third constructor argument, 38, is the element count and must equal the number of
     * addElement calls below. Passing this object as the serializer lets the descriptor take its
     * element descriptors from childSerializers, so that array's order has to follow the
     * addElement order exactly.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "cn.zalterio.opensdk.internal.telemetry.TelemetryWireEvent",
        this@TelemetryWireEventSerializer,
        38,
    ).apply {
        // The second argument is the optional flag; the four elements added with false are
        // required, and deserialize throws MissingFieldException when any of them is absent.
        addElement("eventName", false)
        addElement("eventId", false)
        // The wire name here is tsMs, while the property read and written at index 2 is
        // timestampMillis; a missing timestamp is therefore reported under the name tsMs.
        addElement("tsMs", false)
        addElement("initializationId", false)
        // Every element from index 4 on is optional: serialize may omit it, and deserialize
        // supplies null or a fixed default when it is absent.
        addElement("level", true)
        addElement("travelLifecycleId", true)
        addElement("startAttemptId", true)
        addElement("operationId", true)
        addElement("sourceInitializeEventId", true)
        addElement("eventRole", true)
        addElement("metricEligible", true)
        addElement("phase", true)
        addElement("result", true)
        // Wire name durationMs maps to the property durationMillis at index 13, the same
        // short-versus-long naming split as tsMs.
        addElement("durationMs", true)
        addElement("errorCode", true)
        addElement("api", true)
        addElement("requestId", true)
        addElement("httpStatus", true)
        addElement("reasonClass", true)
        addElement("mode", true)
        addElement("count", true)
        addElement("stage", true)
        addElement("action", true)
        addElement("stateFrom", true)
        addElement("stateTo", true)
        addElement("ret", true)
        addElement("retriable", true)
        addElement("fatal", true)
        addElement("rootCauseId", true)
        addElement("rtcGeneration", true)
        addElement("bytes", true)
        addElement("queueDelayMs", true)
        addElement("avgLatencyMs", true)
        addElement("trackKind", true)
        addElement("available", true)
        // The wire name priority carries a DurabilityMode value, and P2 is the value treated as
        // its default on both the encoding and the decoding side.
        addElement("priority", true)
        // The value at this index is a nested PrivateFields structure rather than a primitive,
        // with a no-argument PrivateFields() instance as its default.
        addElement("privateFields", true)
        addElement("privateFieldsExpireAtMs", true)
    }

    /**
     * Position n in this array is the serializer for element n. Entries wrapped in nullable accept
     * an explicit null. Level, eventRole, metricEligible, priority and privateFields are optional
     * but not nullable, so an absent one becomes a default value rather than null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        EventName.serializer(),
        String.serializer(),
        Long.serializer(),
        String.serializer(),
        EventLevel.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        EventRole.serializer(),
        Boolean.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        Long.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        Long.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        Long.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        Long.serializer().nullable,
        Boolean.serializer().nullable,
        Boolean.serializer().nullable,
        String.serializer().nullable,
        Long.serializer().nullable,
        Long.serializer().nullable,
        Long.serializer().nullable,
        Long.serializer().nullable,
        String.serializer().nullable,
        Boolean.serializer().nullable,
        DurabilityMode.serializer(),
        PrivateFields.serializer(),
        Long.serializer().nullable,
    )

    /**
     * Writes the elements in index order inside one structure. Indices 0 to 3 are written
     * unconditionally, and each later one passes through its own default check.
     */
    override fun serialize(encoder: Encoder, value: TelemetryWireEvent) {
        encoder.encodeStructure(descriptor) {
            // Required elements have no default check; eventName goes through its own serializer,
            // while the id, timestamp and initialization id use primitive encode calls.
            encodeSerializableElement(descriptor, 0, EventName.serializer(), value.eventName)
            encodeStringElement(descriptor, 1, value.eventId)
            encodeLongElement(descriptor, 2, value.timestampMillis)
            encodeStringElement(descriptor, 3, value.initializationId)
            // This guard rule repeats for every optional element: write when the format asks for
            // defaults (for example Json with encodeDefaults), or when the value differs from its
            // default. With defaults off, level == EventLevel.DEFAULT is omitted and any other
            // level is written.
            if (shouldEncodeElementDefault(descriptor, 4) || value.level != EventLevel.DEFAULT) {
                encodeSerializableElement(descriptor, 4, EventLevel.serializer(), value.level)
            }
            // For a nullable element the default is null. With defaults off, travelLifecycleId =
            // null produces no key at all, while "abc" is written. With defaults on, the null
            // itself is written through encodeNullableSerializableElement.
            if (shouldEncodeElementDefault(descriptor, 5) || value.travelLifecycleId != null) {
                encodeNullableSerializableElement(descriptor, 5, String.serializer(), value.travelLifecycleId)
            }
            if (shouldEncodeElementDefault(descriptor, 6) || value.startAttemptId != null) {
                encodeNullableSerializableElement(descriptor, 6, String.serializer(), value.startAttemptId)
            }
            if (shouldEncodeElementDefault(descriptor, 7) || value.operationId != null) {
                encodeNullableSerializableElement(descriptor, 7, String.serializer(), value.operationId)
            }
            if (shouldEncodeElementDefault(descriptor, 8) || value.sourceInitializeEventId != null) {
                encodeNullableSerializableElement(descriptor, 8, String.serializer(), value.sourceInitializeEventId)
            }
            // EventRole.DEFAULT is skipped here, and deserialize substitutes EventRole.DEFAULT
            // when the element is absent, so the value survives a round trip.
            if (shouldEncodeElementDefault(descriptor, 9) || value.eventRole != EventRole.DEFAULT) {
                encodeSerializableElement(descriptor, 9, EventRole.serializer(), value.eventRole)
            }
            // A plain Boolean whose default is false: true is always written, and false is omitted
            // unless defaults are requested. The decoder's metricEligible local starts at false,
            // so an omitted flag reads back unchanged.
            if (shouldEncodeElementDefault(descriptor, 10) || value.metricEligible) {
                encodeBooleanElement(descriptor, 10, value.metricEligible)
            }
            if (shouldEncodeElementDefault(descriptor, 11) || value.phase != null) {
                encodeNullableSerializableElement(descriptor, 11, String.serializer(), value.phase)
            }
            if (shouldEncodeElementDefault(descriptor, 12) || value.result != null) {
                encodeNullableSerializableElement(descriptor, 12, String.serializer(), value.result)
            }
            if (shouldEncodeElementDefault(descriptor, 13) || value.durationMillis != null) {
                encodeNullableSerializableElement(descriptor, 13, Long.serializer(), value.durationMillis)
            }
            if (shouldEncodeElementDefault(descriptor, 14) || value.errorCode != null) {
                encodeNullableSerializableElement(descriptor, 14, String.serializer(), value.errorCode)
            }
            if (shouldEncodeElementDefault(descriptor, 15) || value.api != null) {
                encodeNullableSerializableElement(descriptor, 15, String.serializer(), value.api)
            }
            if (shouldEncodeElementDefault(descriptor, 16) || value.requestId != null) {
                encodeNullableSerializableElement(descriptor, 16, String.serializer(), value.requestId)
            }
            if (shouldEncodeElementDefault(descriptor, 17) || value.httpStatus != null) {
                // httpStatus is carried as a nullable Long rather than an Int, matching the
                // Long.serializer().nullable entry at position 17 of childSerializers.
                encodeNullableSerializableElement(descriptor, 17, Long.serializer(), value.httpStatus)
            }
            if (shouldEncodeElementDefault(descriptor, 18) || value.reasonClass != null) {
                encodeNullableSerializableElement(descriptor, 18, String.serializer(), value.reasonClass)
            }
            if (shouldEncodeElementDefault(descriptor, 19) || value.mode != null) {
                encodeNullableSerializableElement(descriptor, 19, String.serializer(), value.mode)
            }
            if (shouldEncodeElementDefault(descriptor, 20) || value.count != null) {
                encodeNullableSerializableElement(descriptor, 20, Long.serializer(), value.count)
            }
            if (shouldEncodeElementDefault(descriptor, 21) || value.stage != null) {
                encodeNullableSerializableElement(descriptor, 21, String.serializer(), value.stage)
            }
            if (shouldEncodeElementDefault(descriptor, 22) || value.action != null) {
                encodeNullableSerializableElement(descriptor, 22, String.serializer(), value.action)
            }
            if (shouldEncodeElementDefault(descriptor, 23) || value.stateFrom != null) {
                encodeNullableSerializableElement(descriptor, 23, String.serializer(), value.stateFrom)
            }
            if (shouldEncodeElementDefault(descriptor, 24) || value.stateTo != null) {
                encodeNullableSerializableElement(descriptor, 24, String.serializer(), value.stateTo)
            }
            if (shouldEncodeElementDefault(descriptor, 25) || value.ret != null) {
                encodeNullableSerializableElement(descriptor, 25, Long.serializer(), value.ret)
            }
            if (shouldEncodeElementDefault(descriptor, 26) || value.retriable != null) {
                // The Boolean elements retriable, fatal and available are nullable, unlike
                // metricEligible, so for them false is written and only null is omitted.
                encodeNullableSerializableElement(descriptor, 26, Boolean.serializer(), value.retriable)
            }
            if (shouldEncodeElementDefault(descriptor, 27) || value.fatal != null) {
                encodeNullableSerializableElement(descriptor, 27, Boolean.serializer(), value.fatal)
            }
            if (shouldEncodeElementDefault(descriptor, 28) || value.rootCauseId != null) {
                encodeNullableSerializableElement(descriptor, 28, String.serializer(), value.rootCauseId)
            }
            if (shouldEncodeElementDefault(descriptor, 29) || value.rtcGeneration != null) {
                encodeNullableSerializableElement(descriptor, 29, Long.serializer(), value.rtcGeneration)
            }
            if (shouldEncodeElementDefault(descriptor, 30) || value.bytes != null) {
                encodeNullableSerializableElement(descriptor, 30, Long.serializer(), value.bytes)
            }
            if (shouldEncodeElementDefault(descriptor, 31) || value.queueDelayMs != null) {
                encodeNullableSerializableElement(descriptor, 31, Long.serializer(), value.queueDelayMs)
            }
            if (shouldEncodeElementDefault(descriptor, 32) || value.avgLatencyMs != null) {
                encodeNullableSerializableElement(descriptor, 32, Long.serializer(), value.avgLatencyMs)
            }
            if (shouldEncodeElementDefault(descriptor, 33) || value.trackKind != null) {
                encodeNullableSerializableElement(descriptor, 33, String.serializer(), value.trackKind)
            }
            if (shouldEncodeElementDefault(descriptor, 34) || value.available != null) {
                encodeNullableSerializableElement(descriptor, 34, Boolean.serializer(), value.available)
            }
            // Priority P2 is omitted; deserialize falls back to DurabilityMode.P2, so the value
            // survives a round trip whether or not it is written.
            if (shouldEncodeElementDefault(descriptor, 35) || value.priority != DurabilityMode.P2) {
                encodeSerializableElement(descriptor, 35, DurabilityMode.serializer(), value.priority)
            }
            // The check compares the value with a newly built PrivateFields() using equals, and
            // writes the nested structure only when they are not equal. deserialize uses
            // PrivateFields() as the fallback for an absent element.
            if (shouldEncodeElementDefault(descriptor, 36) || value.privateFields != PrivateFields()) {
                encodeSerializableElement(descriptor, 36, PrivateFields.serializer(), value.privateFields)
            }
            // Index 37 is the last element; any element added after it needs a new index here, in
            // the descriptor, in childSerializers and in both decoding branches.
            if (shouldEncodeElementDefault(descriptor, 37) || value.privateFieldsExpireAtMs != null) {
                encodeNullableSerializableElement(descriptor, 37, Long.serializer(), value.privateFieldsExpireAtMs)
            }
        }
    }

    /**
     * Reads the elements into local variables, in either fixed or format-chosen order, then builds
     * one TelemetryWireEvent. It checks the four required fields and applies defaults to absent
     * optional ones.
     */
    override fun deserialize(decoder: Decoder): TelemetryWireEvent {
        // A null local means the element has not been seen yet. For the four required fields, a
        // null that remains after decoding becomes a MissingFieldException.
        var eventName: EventName? = null
        var eventId: String? = null
        var timestampMillis: Long? = null
        var initializationId: String? = null
        // Level is held as nullable so that an absent element can be told apart from a present
        // one; the constructor call turns null into EventLevel.DEFAULT.
        var level: EventLevel? = null
        var travelLifecycleId: String? = null
        var startAttemptId: String? = null
        var operationId: String? = null
        var sourceInitializeEventId: String? = null
        var eventRole: EventRole? = null
        // Unlike the other locals, this one starts at its default value false, so an absent
        // metricEligible element needs no fallback at construction.
        var metricEligible = false
        var phase: String? = null
        var result: String? = null
        var durationMillis: Long? = null
        var errorCode: String? = null
        var api: String? = null
        var requestId: String? = null
        var httpStatus: Long? = null
        var reasonClass: String? = null
        var mode: String? = null
        var count: Long? = null
        var stage: String? = null
        var action: String? = null
        var stateFrom: String? = null
        var stateTo: String? = null
        var ret: Long? = null
        var retriable: Boolean? = null
        var fatal: Boolean? = null
        var rootCauseId: String? = null
        var rtcGeneration: Long? = null
        var bytes: Long? = null
        var queueDelayMs: Long? = null
        var avgLatencyMs: Long? = null
        var trackKind: String? = null
        var available: Boolean? = null
        // Priority and privateFields stay null until read, then fall back to DurabilityMode.P2 and
        // PrivateFields() respectively when the event is built.
        var priority: DurabilityMode? = null
        var privateFields: PrivateFields? = null
        var privateFieldsExpireAtMs: Long? = null

        // decodeStructure begins the structure, runs the block and ends the structure, so every
        // element must be read inside this block.
        decoder.decodeStructure(descriptor) {
            // Formats that return true read all 38 elements once, at fixed positions, without
            // asking for indices; other formats go through the index loop below.
            if (decodeSequentially()) {
                // Format delivers every element in declaration order
                eventName = decodeSerializableElement(descriptor, 0, EventName.serializer(), eventName)
                // Strings, longs and booleans use primitive decode calls with no previous value,
                // while object-typed elements go through decodeSerializableElement.
                eventId = decodeStringElement(descriptor, 1)
                timestampMillis = decodeLongElement(descriptor, 2)
                initializationId = decodeStringElement(descriptor, 3)
                // The current local is passed as the previous value, which a format may use to
                // merge with earlier data. On this path each element is read once, so every local
                // passed is still null.
                level = decodeSerializableElement(descriptor, 4, EventLevel.serializer(), level)
                travelLifecycleId = decodeNullableSerializableElement(descriptor, 5, String.serializer(), travelLifecycleId)
                startAttemptId = decodeNullableSerializableElement(descriptor, 6, String.serializer(), startAttemptId)
                operationId = decodeNullableSerializableElement(descriptor, 7, String.serializer(), operationId)
                sourceInitializeEventId = decodeNullableSerializableElement(descriptor, 8, String.serializer(), sourceInitializeEventId)
                eventRole = decodeSerializableElement(descriptor, 9, EventRole.serializer(), eventRole)
                // On the sequential path the flag is read directly, replacing the initial false
                // with whatever the format supplies.
                metricEligible = decodeBooleanElement(descriptor, 10)
                phase = decodeNullableSerializableElement(descriptor, 11, String.serializer(), phase)
                result = decodeNullableSerializableElement(descriptor, 12, String.serializer(), result)
                durationMillis = decodeNullableSerializableElement(descriptor, 13, Long.serializer(), durationMillis)
                errorCode = decodeNullableSerializableElement(descriptor, 14, String.serializer(), errorCode)
                api = decodeNullableSerializableElement(descriptor, 15, String.serializer(), api)
                requestId = decodeNullableSerializableElement(descriptor, 16, String.serializer(), requestId)
                httpStatus = decodeNullableSerializableElement(descriptor, 17, Long.serializer(), httpStatus)
                reasonClass = decodeNullableSerializableElement(descriptor, 18, String.serializer(), reasonClass)
                mode = decodeNullableSerializableElement(descriptor, 19, String.serializer(), mode)
                count = decodeNullableSerializableElement(descriptor, 20, Long.serializer(), count)
                stage = decodeNullableSerializableElement(descriptor, 21, String.serializer(), stage)
                action = decodeNullableSerializableElement(descriptor, 22, String.serializer(), action)
                stateFrom = decodeNullableSerializableElement(descriptor, 23, String.serializer(), stateFrom)
                stateTo = decodeNullableSerializableElement(descriptor, 24, String.serializer(), stateTo)
                ret = decodeNullableSerializableElement(descriptor, 25, Long.serializer(), ret)
                retriable = decodeNullableSerializableElement(descriptor, 26, Boolean.serializer(), retriable)
                fatal = decodeNullableSerializableElement(descriptor, 27, Boolean.serializer(), fatal)
                rootCauseId = decodeNullableSerializableElement(descriptor, 28, String.serializer(), rootCauseId)
                rtcGeneration = decodeNullableSerializableElement(descriptor, 29, Long.serializer(), rtcGeneration)
                bytes = decodeNullableSerializableElement(descriptor, 30, Long.serializer(), bytes)
                queueDelayMs = decodeNullableSerializableElement(descriptor, 31, Long.serializer(), queueDelayMs)
                avgLatencyMs = decodeNullableSerializableElement(descriptor, 32, Long.serializer(), avgLatencyMs)
                trackKind = decodeNullableSerializableElement(descriptor, 33, String.serializer(), trackKind)
                available = decodeNullableSerializableElement(descriptor, 34, Boolean.serializer(), available)
                priority = decodeSerializableElement(descriptor, 35, DurabilityMode.serializer(), priority)
                privateFields = decodeSerializableElement(descriptor, 36, PrivateFields.serializer(), privateFields)
                // The sequential path ends after index 37 without calling decodeElementIndex;
                // required fields read here still pass through the same null checks at
                // construction.
                privateFieldsExpireAtMs = decodeNullableSerializableElement(descriptor, 37, Long.serializer(), privateFieldsExpireAtMs)
            } else {
                // Keeps asking the decoder for the next element index until it reports
                // DECODE_DONE, so elements may arrive in any order and optional ones may be
                // missing entirely.
                while (true) {
                    // The index is the element's position in the descriptor, and the format finds
                    // it from the element name; for example the key tsMs yields 2.
                    when (val index = decodeElementIndex(descriptor)) {
                        // If a key appears twice, the later value replaces the earlier one; the
                        // earlier value is still passed as the previous value, in case the format
                        // merges them.
                        0 -> eventName = decodeSerializableElement(descriptor, 0, EventName.serializer(), eventName)
                        1 -> eventId = decodeStringElement(descriptor, 1)
                        2 -> timestampMillis = decodeLongElement(descriptor, 2)
                        3 -> initializationId = decodeStringElement(descriptor, 3)
                        4 -> level = decodeSerializableElement(descriptor, 4, EventLevel.serializer(), level)
                        5 -> travelLifecycleId = decodeNullableSerializableElement(descriptor, 5, String.serializer(), travelLifecycleId)
                        6 -> startAttemptId = decodeNullableSerializableElement(descriptor, 6, String.serializer(), startAttemptId)
                        7 -> operationId = decodeNullableSerializableElement(descriptor, 7, String.serializer(), operationId)
                        8 -> sourceInitializeEventId = decodeNullableSerializableElement(descriptor, 8, String.serializer(), sourceInitializeEventId)
                        9 -> eventRole = decodeSerializableElement(descriptor, 9, EventRole.serializer(), eventRole)
                        // An absent metricEligible key leaves the local at false; a present key
                        // overwrites it with the decoded Boolean.
                        10 -> metricEligible = decodeBooleanElement(descriptor, 10)
                        11 -> phase = decodeNullableSerializableElement(descriptor, 11, String.serializer(), phase)
                        12 -> result = decodeNullableSerializableElement(descriptor, 12, String.serializer(), result)
                        13 -> durationMillis = decodeNullableSerializableElement(descriptor, 13, Long.serializer(), durationMillis)
                        14 -> errorCode = decodeNullableSerializableElement(descriptor, 14, String.serializer(), errorCode)
                        15 -> api = decodeNullableSerializableElement(descriptor, 15, String.serializer(), api)
                        16 -> requestId = decodeNullableSerializableElement(descriptor, 16, String.serializer(), requestId)
                        17 -> httpStatus = decodeNullableSerializableElement(descriptor, 17, Long.serializer(), httpStatus)
                        18 -> reasonClass = decodeNullableSerializableElement(descriptor, 18, String.serializer(), reasonClass)
                        19 -> mode = decodeNullableSerializableElement(descriptor, 19, String.serializer(), mode)
                        20 -> count = decodeNullableSerializableElement(descriptor, 20, Long.serializer(), count)
                        21 -> stage = decodeNullableSerializableElement(descriptor, 21, String.serializer(), stage)
                        22 -> action = decodeNullableSerializableElement(descriptor, 22, String.serializer(), action)
                        23 -> stateFrom = decodeNullableSerializableElement(descriptor, 23, String.serializer(), stateFrom)
                        24 -> stateTo = decodeNullableSerializableElement(descriptor, 24, String.serializer(), stateTo)
                        25 -> ret = decodeNullableSerializableElement(descriptor, 25, Long.serializer(), ret)
                        26 -> retriable = decodeNullableSerializableElement(descriptor, 26, Boolean.serializer(), retriable)
                        27 -> fatal = decodeNullableSerializableElement(descriptor, 27, Boolean.serializer(), fatal)
                        28 -> rootCauseId = decodeNullableSerializableElement(descriptor, 28, String.serializer(), rootCauseId)
                        29 -> rtcGeneration = decodeNullableSerializableElement(descriptor, 29, Long.serializer(), rtcGeneration)
                        30 -> bytes = decodeNullableSerializableElement(descriptor, 30, Long.serializer(), bytes)
                        31 -> queueDelayMs = decodeNullableSerializableElement(descriptor, 31, Long.serializer(), queueDelayMs)
                        32 -> avgLatencyMs = decodeNullableSerializableElement(descriptor, 32, Long.serializer(), avgLatencyMs)
                        33 -> trackKind = decodeNullableSerializableElement(descriptor, 33, String.serializer(), trackKind)
                        34 -> available = decodeNullableSerializableElement(descriptor, 34, Boolean.serializer(), available)
                        // Non-nullable object elements use decodeSerializableElement, so an
                        // explicit null for priority or privateFields is not turned into the
                        // default the way an absent key is.
                        35 -> priority = decodeSerializableElement(descriptor, 35, DurabilityMode.serializer(), priority)
                        36 -> privateFields = decodeSerializableElement(descriptor, 36, PrivateFields.serializer(), privateFields)
                        37 -> privateFieldsExpireAtMs = decodeNullableSerializableElement(descriptor, 37, Long.serializer(), privateFieldsExpireAtMs)
                        // DECODE_DONE ends the loop; any other index outside 0 to 37 reaches the
                        // else branch and throws UnknownFieldException with that index.
                        CompositeDecoder.DECODE_DONE -> break
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }

        // Builds the event in one step. A null required local throws MissingFieldException with
        // the wire name and the descriptor's serial name; for example, input lacking tsMs fails
        // with "tsMs". Absent optional elements take null, or the fallback defaults below, which
        // match the values serialize omits.
        return TelemetryWireEvent(
            eventName = eventName ?: throw MissingFieldException("eventName", descriptor.serialName),
            eventId = eventId ?: throw MissingFieldException("eventId", descriptor.serialName),
            timestampMillis = timestampMillis ?: throw MissingFieldException("tsMs", descriptor.serialName),
            initializationId = initializationId ?: throw MissingFieldException("initializationId", descriptor.serialName),
            level = level ?: EventLevel.DEFAULT,
            travelLifecycleId = travelLifecycleId,
            startAttemptId = startAttemptId,
            operationId = operationId,
            sourceInitializeEventId = sourceInitializeEventId,
            eventRole = eventRole ?: EventRole.DEFAULT,
            metricEligible = metricEligible,
            phase = phase,
            result = result,
            durationMillis = durationMillis,
            errorCode = errorCode,
            api = api,
            requestId = requestId,
            httpStatus = httpStatus,
            reasonClass = reasonClass,
            mode = mode,
            count = count,
            stage = stage,
            action = action,
            stateFrom = stateFrom,
            stateTo = stateTo,
            ret = ret,
            retriable = retriable,
            fatal = fatal,
            rootCauseId = rootCauseId,
            rtcGeneration = rtcGeneration,
            bytes = bytes,
            queueDelayMs = queueDelayMs,
            avgLatencyMs = avgLatencyMs,
            trackKind = trackKind,
            available = available,
            priority = priority ?: DurabilityMode.P2,
            privateFields = privateFields ?: PrivateFields(),
            privateFieldsExpireAtMs = privateFieldsExpireAtMs,
        )
    }
}
