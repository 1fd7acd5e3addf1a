/*
 * Turns stored telemetry events into one SLS protobuf batch and its deflate-compressed form.
 * buildBatch checks that the batch holds 1 to 20 events. It flattens each event's wire fields,
 * delivery state and device dimensions into an ordered key/value list through the addField family
 * of helpers, then passes that list with the event time in seconds to encodeContents. Each encoded
 * log is appended as a length-delimited field 1 to one shared buffer, and the whole buffer is then
 * size-checked and compressed. Any invalid value aborts the whole batch with ValidationException
 * instead of dropping the one event.
 */
package telemetry.transport

import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import telemetry2.StoredTelemetryEvent

internal object SlsBatchEncoder {
  fun buildBatch(
    uploadTimeMillis: Long,
    events: List<StoredTelemetryEvent>,
  ): EncodedSlsBatch {
    // Both limits are checked before any encoding, so an empty list or 21 events throws before the
    // buffer is touched.
    if (events.isEmpty()) throw ValidationException("SLS batch must not be empty")
    if (events.size > 20) {
      throw ValidationException("SLS batch exceeds 20 events")
    }
    val logs = ByteArrayOutputStream()
    events.forEach { event ->
      val wire = event.wire
      // This is checked before dividing, so the error names the timestamp rather than surfacing
      // from the uint32 range check in encodeContents.
      if (wire.timestampMillis < 0) throw ValidationException("Event timestamp must be non-negative")
      // Integer division truncates, so 1999 ms gives a time of 1 second, while the full
      // millisecond value is still sent as ts.
      val timeSeconds = wire.timestampMillis / 1000
      val privateFields = wire.privateFields
      // Lag between event and upload, floored at zero: an event at 7000 uploaded at 5000 gives a
      // delay of 0 and also gets clock_skew below.
      val delayMs = (uploadTimeMillis - wire.timestampMillis).coerceAtLeast(0)
      // Any non-null deferredReason marks the event deferred; its reason text is added later only
      // if that text is non-null.
      val deferred = event.deferredReason != null
      val dimensions = event.dimensions
      // Key order here is the order of content fields in the encoded log, and a key added twice
      // makes encodeContents throw.
      val contents = buildList {
        addField(
          "schema_version",
          "1",
        )
        addField("event_name", wire.eventName.value)
        add(SlsContent("event_id", wire.eventId))
        add(SlsContent("module", "happy_oyster_sdk"))
        add(SlsContent("platform", "android"))
        add(SlsContent("keylog", "true"))
        addField("level", wire.level.value)
        add(SlsContent("sdk_version", dimensions.sdkVersion))
        add(
          SlsContent(
            "sdk_package_name",
            "cn.zalterio:opensdk",
          ),
        )
        addField(
          "sdk_package_channel",
          dimensions.sdkPackageChannel,
        )
        addField(
          "ts",
          wire.timestampMillis.toString(),
        )
        addField("seq", event.sequence.toString())
        addField("telemetry_session_id", event.telemetrySessionId)
        addField("initialization_id", wire.initializationId)
        addOptional("travel_lifecycle_id", wire.travelLifecycleId)
        // Blank travel and rid values become null, so addOptional leaves those keys out.
        addOptional("travel_id", event.travelId?.takeIf { it.isNotBlank() })
        addOptional("rid", event.rid?.takeIf { it.isNotBlank() })
        addOptional("start_attempt_id", wire.startAttemptId)
        addOptional("operation_id", wire.operationId)
        addOptional(
          "source_initialize_event_id",
          wire.sourceInitializeEventId,
        )
        addField("event_role", wire.eventRole.value)
        addField(
          "metric_eligible",
          wire.metricEligible.toString(),
        )
        addOptional("channel_id", event.channelId)
        addField(
          "channel_binding",
          event.channelBinding.value,
        )
        addOptional("phase", wire.phase)
        addOptional("result", wire.result)
        addNonNegative("duration_ms", wire.durationMillis)
        addOptional("error_code", wire.errorCode)
        addOptional("api", wire.api)
        addOptional("request_id", wire.requestId)
        addOptional("http_status", wire.httpStatus?.toString())
        addOptional("reason_class", wire.reasonClass)
        addOptional("mode", wire.mode)
        addCount(wire.count)
        addField("upload_ts", uploadTimeMillis.toString())
        add(
          SlsContent(
            "delivery_state",
            if (deferred) "deferred" else "realtime",
          ),
        )
        addField("delay_ms", delayMs.toString())
        addOptional("deferred_reason", event.deferredReason?.reason)
        addOptional("stage", wire.stage)
        addOptional("action", wire.action)
        addOptional("state_from", wire.stateFrom)
        addOptional("state_to", wire.stateTo)
        addOptional("ret", wire.ret?.toString())
        addOptional("retriable", wire.retriable?.toString())
        addOptional("fatal", wire.fatal?.toString())
        addOptional("root_cause_id", wire.rootCauseId)
        addNonNegative("rtc_generation", wire.rtcGeneration)
        addNonNegative("bytes", wire.bytes)
        addNonNegative("queue_delay_ms", wire.queueDelayMs)
        addNonNegative("avg_latency_ms", wire.avgLatencyMs)
        addOptional("track_kind", wire.trackKind)
        addOptional("available", wire.available?.toString())
        // Only an event stamped after the upload time gets clock_skew; equal times do not.
        if (uploadTimeMillis < wire.timestampMillis) {
          addField("clock_skew", "true")
        }
        addField("host_app_id", dimensions.hostAppId)
        addField("host_app_version", dimensions.hostAppVersion)
        addField("android_version", dimensions.androidVersion)
        addField("android_api", dimensions.androidApi.toString())
        addField(
          "device_manufacturer",
          dimensions.deviceManufacturer,
        )
        addField("device_brand", dimensions.deviceBrand)
        addField("device_model", dimensions.deviceModel)
        addField("device_form_factor", dimensions.deviceFormFactor)
        addOptional("app_installer_package", dimensions.appInstallerPackage)
        addField("uv_day_id", dimensions.uvDayId)
        addField("network_status", dimensions.networkStatus)
        addField("network_type", dimensions.networkType)
        addField("app_state", dimensions.appState)
        addOptional("ticket", privateFields.ticket)
        addOptional(
          "ticket_fingerprint",
          privateFields.ticketFingerprint,
        )
      }
      // Each event becomes one standalone log message with its own time field.
      val encoded = encodeContents(timeSeconds, contents)
      // Length-delimited field 1 holding one encoded log: tag varint, length varint, bytes.
      var tag = 10L
      // Inline varint of tag 10, which is field 1 with wire type 2; it fits in one byte, so the
      // loop body does not run for it.
      while (tag and 0x7FL.inv() != 0L) {
        logs.write(((tag.toInt()) and 0x7F) or 0x80)
        tag = tag ushr 7
      }
      logs.write(tag.toInt())
      // Same varint scheme for the byte length: a 300-byte log writes 0xAC and then 0x02.
      var length = encoded.size.toLong()
      while (length and 0x7FL.inv() != 0L) {
        logs.write(((length.toInt()) and 0x7F) or 0x80)
        length = length ushr 7
      }
      logs.write(length.toInt())
      logs.write(encoded)
    }
    val rawProtobuf = logs.toByteArray()
    // The limit applies to the uncompressed bytes after all events are encoded, so twenty
    // individually valid events can still fail together here.
    if (rawProtobuf.size > 32768) {
      throw ValidationException("SLS batch exceeds 32768 raw bytes")
    }
    val compressed = ByteArrayOutputStream()
    // use closes the deflater stream, which finishes the zlib output; reading compressed before
    // the close would give truncated data.
    DeflaterOutputStream(compressed).use { it.write(rawProtobuf) }
    // Event ids are returned in input order, matching the order of the logs in the raw bytes.
    return EncodedSlsBatch(rawProtobuf, compressed.toByteArray(), events.map { it.wire.eventId })
  }

  /**
   * Encodes one log as field 1 holding the time varint, then each content as a nested message of
   * key field 1 and value field 2, wrapped as field 2.
   */
  fun encodeContents(timeSeconds: Long, contents: List<SlsContent>): ByteArray {
    // The upper bound is the largest uint32 value, 2^32 minus one.
    if (timeSeconds !in 0..4_294_967_295L) throw ValidationException("SLS time must fit uint32")
    if (contents.isEmpty()) throw ValidationException("SLS log requires contents")
    // Duplicates are checked across the whole list before anything is written, and the error names
    // a key counted more than once.
    FieldNameGrouping(contents).eachCount().entries.firstOrNull { it.value > 1 }?.let {
      throw ValidationException("Duplicate SLS key: ${it.key}")
    }
    val out = ProtoWriter()
    // Field 1: time as varint.
    out.writeVarint(8L)
    out.writeVarint(timeSeconds)
    contents.forEach { content ->
      if (content.key.isBlank()) throw ValidationException("SLS key must not be blank")
      // A fresh writer is used per content so its byte length is known before the outer length
      // prefix is written.
      val nested = ProtoWriter()
      nested.writeStringField(1, content.key)
      nested.writeStringField(2, content.value)
      val encoded = nested.buffer.toByteArray()
      // Field 2: one key/value content, length-delimited.
      out.writeVarint(18L)
      out.writeVarint(encoded.size.toLong())
      out.buffer.write(encoded)
    }
    return out.buffer.toByteArray()
  }

  /**
   * These extension helpers run with the buildList list as receiver, and every add goes through
   * FormFields.addField.
   */
  fun MutableList<SlsContent>.addField(key: String, value: String) = FormFields.addField(key, value, this)

  /**
   * Null means absent: the key is omitted rather than sent.
   */
  fun MutableList<SlsContent>.addOptional(key: String, value: String?) {
    if (value != null) addField(key, value)
  }

  /**
   * Null is skipped and zero is allowed and sent, while a negative value fails the whole batch.
   */
  fun MutableList<SlsContent>.addNonNegative(key: String, value: Long?) {
    if (value == null) return
    if (value < 0L) throw ValidationException("$key must be non-negative")
    addField(key, value.toString())
  }

  /**
   * This is stricter than addNonNegative: zero also throws, so a count that is present is at least
   * 1.
   */
  fun MutableList<SlsContent>.addCount(value: Long?) {
    if (value == null) return
    if (value <= 0L) throw ValidationException("count must be positive")
    addField("count", value.toString())
  }
}
