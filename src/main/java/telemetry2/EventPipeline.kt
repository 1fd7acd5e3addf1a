/*
 * Records from any thread pass through offer into the worker channels with their offer time
 * attached; when the channels refuse one, the dropped counter grows instead. The worker in
 * runWorker loads the spool, then passes one message at a time to handle, which updates travel,
 * ticket and initialization state and calls append for diagnostic events. append and the summaries
 * go through store, then scheduleFlush arms a token-tagged timer whose Flush message reaches
 * startFlush, which fetches a credential or sends one batch. Credential and upload answers come
 * back as internal messages and either continue the flush or back off.
 */
package telemetry2

import app.spool.LoadStatus
import app.spool.MutationStatus
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.Json
import telemetry.EventLogger
import telemetry.EventName
import telemetry.EventRole
import telemetry.TelemetryChannelBinding
import telemetry.TelemetryDiagnosticEvent
import telemetry.TelemetryInitializationContext
import telemetry.TelemetryRidBinding
import telemetry.TelemetryStartAttemptContext
import telemetry.TelemetryTravelClosure
import telemetry.TelemetryTravelContext
import telemetry.TelemetryTravelIdBinding
import telemetry.transport.AckStatus
import telemetry.transport.CredentialSuccess
import telemetry.transport.ExpiredCredential
import telemetry.transport.NotFound
import telemetry.transport.PayloadTooLargeStatus
import telemetry.transport.RetryableOutcome
import telemetry.transport.SlsBatchEncoder
import telemetry.transport.TelemetryCredential
import telemetry.transport.TelemetryResponse
import telemetry.transport.UploadCall
import telemetry.transport.UploadResult
import telemetry.transport.ValidationException

/**
 * The telemetry sink. Each accepted record becomes a [DispatchMessage] for one worker coroutine,
 * which keeps the per-travel state, turns diagnostic events into stored wire events in the spool
 * (or in [queue] when the spool can't persist them) and uploads them in signed batches with a
 * credential fetched for the travel's ticket. close() ends the worker; [ready] completes then.
 */
internal class EventPipeline(
    val dependencies: ServiceHolder,
) : EventLogger {
    /**
     * Completed in runWorker's finally block after the in-flight calls are cancelled and the
     * network monitor is closed; joinPipeline awaits it.
     */
    val ready = CompletableDeferred<Unit>()

    /** The credential call in flight. */
    val inFlightCredentialCall = AtomicReference<UploadCall<UploadResult>?>(null)

    /** The batch upload in flight. */
    val inFlightUploadCall = AtomicReference<UploadCall<TelemetryResponse>?>(null)

    /** Events kept in memory when the spool can't persist them; the Java comparators index it. */
    @JvmField
    val queue: MutableList<StoredTelemetryEvent> = mutableListOf()

    /**
     * Holds the critical, normal, internal and wake channels that runWorker selects over.
     */
    private val channels = WorkerChannels()
    /**
     * Set once by close; offer and startFlush check it, so records and new uploads stop after
     * close.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Atomic because offer runs on callers' threads; emitHealthSummary reads and zeroes it in one
     * step.
     */
    private val dropped = AtomicLong(0)
    /**
     * SupervisorJob keeps one failed child, such as a timer or a call, from cancelling the worker;
     * the scope is cancelled when the worker ends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One random id per pipeline, stamped on each stored event.
     */
    private val telemetrySessionId = UUID.randomUUID().toString()

    // Worker-confined state.
    private var generation = 1L
    /**
     * Seeded with the epoch-millisecond clock and pre-incremented in storedEvent, so if the clock
     * reads 1,000 the first stored event gets sequence 1,001.
     */
    private var sequence = dependencies.clock()
    /**
     * Null until a BeginInitialization arrives; health summaries are skipped while it is null.
     */
    private var initializationId: String? = null
    /**
     * Cleared on each BeginInitialization so one initialization's rid is not stamped on the next
     * one's events.
     */
    private var rid: String? = null
    /**
     * The ticket that credentials are requested for; replacing it drops the credential.
     */
    private var ticket: String? = null
    /**
     * Keyed by travelLifecycleId; travel() caps it at MAX_TRAVEL_STATES entries.
     */
    private val travels = LinkedHashMap<String, TravelState>()
    /**
     * Gives each pending command summary a distinct version, so a CommandSummary message finds the
     * travel that scheduled it.
     */
    private var summaryVersions = 0L
    /**
     * Events stored since the last health summary, including ones whose spool write failed.
     */
    private var accepted = 0L
    /**
     * Serialized size per eventId for events in queue; it also serves as the duplicate check and
     * the byte total for eviction.
     */
    private val memorySizes = HashMap<String, Int>()
    private var credential: TelemetryCredential? = null
    /**
     * Bumped for each credential request; an AuthCompleted with any other generation is stale and
     * ignored.
     */
    private var authGeneration = 0L
    /**
     * Id of the upload in flight; onCallFinished ignores answers whose callId differs.
     */
    private var uploadCallId: String? = null
    /**
     * The ids removed or deferred when that upload's answer arrives.
     */
    private var uploadEventIds: Set<String> = emptySet()
    /**
     * Halved when a batch is too large and reset to MAX_BATCH_EVENTS after an acknowledged upload.
     */
    private var batchLimit = MAX_BATCH_EVENTS
    /**
     * 0 means no failure since the last ack; backOff doubles it from INITIAL_BACKOFF_MS up to
     * MAX_BACKOFF_MS.
     */
    private var backoffMillis = 0L
    /**
     * startFlush waits until this time; ForceFlush clears it.
     */
    private var retryAtMillis = 0L
    /**
     * ExpiredCredential answers since the last ack; only the first one refetches at once.
     */
    private var expiredInARow = 0
    /**
     * With flushDeadline, describes the pending flush timer; flushToken identifies it so older
     * timers' Flush messages are ignored.
     */
    private var flushScheduled = false
    private var flushDeadline = 0L
    private var flushToken = 0L

    /**
     * Comes after every property initializer, so the launched worker sees all fields initialized.
     */
    init {
        scope.launch(block = RunWorkerLambda(this))
    }

    /**
     * Lifecycle records are always critical, so they go to the critical channel.
     */
    override fun record(event: TelemetryInitializationContext) = offer(BeginInitialization(event), critical = true)

    override fun record(event: TelemetryStartAttemptContext) = offer(StartAttempt(event), critical = true)

    override fun record(event: TelemetryTravelIdBinding) = offer(BindTravelId(event), critical = true)

    override fun record(event: TelemetryChannelBinding) = offer(BindChannel(event), critical = true)

    override fun record(event: TelemetryRidBinding) = offer(BindRid(event), critical = true)

    override fun record(event: TelemetryTravelContext) = offer(OpenTravel(event), critical = true)

    /**
     * Network and app state are captured at record time, and only Primary events count as
     * critical.
     */
    override fun record(event: TelemetryDiagnosticEvent) = offer(
        Record(event, dependencies.networkMonitor.runtimeState()),
        critical = event.event.eventRole == EventRole.Primary,
    )

    override fun record(event: TelemetryTravelClosure) = offer(CloseTravel(event), critical = true)

    /**
     * False once close has run, even while the worker is still draining.
     */
    override fun isEnabled(): Boolean = !closed.get()

    /** Queued behind the records offered before it, so they are part of the flush. */
    override fun flush() = offer(ForceFlush.INSTANCE, critical = false)

    /**
     * compareAndSet makes close idempotent, so the channels are closed only once.
     */
    override fun close() {
        if (closed.compareAndSet(false, true)) channels.close()
    }

    /**
     * For the worker's own messages, such as command summaries; the result of trySend is not
     * checked.
     */
    fun enqueueInternal(message: DispatchMessage) {
        channels.internal.trySend(InternalMessage(message))
    }

    /**
     * After close the record is ignored without counting it as dropped; the offer time is taken
     * here, on the caller's thread.
     */
    private fun offer(message: DispatchMessage, critical: Boolean) {
        if (closed.get()) return
        val element = ChannelElement(message, dependencies.clock())
        // A refused record only increments dropped, which the next health summary adds to its
        // count.
        if (!channels.offer(if (critical) Critical(element) else Normal(element))) dropped.incrementAndGet()
    }

    /**
     * Runs on scope until the wake channel closes, then drains what is left and tears down.
     */
    suspend fun runWorker() {
        try {
            // A failing startup barrier is ignored and the worker starts anyway.
            runCatching { dependencies.startupBarrier() }
            // The spool is loaded before any message is handled, so recovered events can be
            // flushed.
            loadSpool()
            // Starts the health-summary cycle, tagged with the current generation.
            scope.launch(block = HealthSummaryLambda(this, 0L, generation))
            while (true) {
                // Results matching none of the branches below, such as null from a closed critical
                // channel, handle nothing and only reach the closed check.
                val signal = select<Any?> {
                    channels.internal.onReceiveCatching(eventResultHandler())
                    channels.critical.onReceiveCatching { result -> result.getOrNull()?.let(::Critical) }
                    channels.normal.onReceiveCatching { result -> ChannelResultMapper(result).map() }
                    channels.wake.onReceiveCatching(channels.wakeResultHandler())
                }
                when (signal) {
                    is EventSignal -> handle(signal.event.message)
                    is Critical -> handle(signal.envelope.message)
                    is NormalEvent -> handle(signal.element.message)
                }
                // Closing the wake channel ends the loop; records still queued are drained below.
                if (channels.wakeChannelClosed) break
            }
            // Records offered before close are still kept.
            while (true) {
                // Critical records are drained before normal ones; internal messages such as
                // timers and call results are not drained.
                val element = channels.critical.tryReceive().getOrNull() ?: channels.normal.tryReceive().getOrNull() ?: break
                handle(element.message)
            }
        } finally {
            // Bumping generation makes any later HealthSummary or CommandSummary from before the
            // end fail its generation check.
            generation++
            inFlightCredentialCall.getAndSet(null)?.cancel()
            inFlightUploadCall.getAndSet(null)?.cancel()
            dependencies.networkMonitor.close()
            // Completed before the scope is cancelled, so joinPipeline's await returns.
            ready.complete(Unit)
            scope.cancel()
        }
    }

    /**
     * Every message is applied inside runCatching, so an exception drops that one message instead
     * of ending the worker.
     */
    private fun handle(message: DispatchMessage) {
        runCatching {
            when (message) {
                is BeginInitialization -> {
                    initializationId = message.context.initializationId
                    // A new initialization forgets the previous rid until a BindRid arrives.
                    rid = null
                }
                is OpenTravel -> travel(message.context.initializationId, message.context.travelLifecycleId)
                is StartAttempt -> {
                    // Ensures the travel exists before switching to the attempt's ticket.
                    travel(message.context.initializationId, message.context.travelLifecycleId)
                    useTicket(message.context.ticket)
                }
                is BindChannel -> travel(message.binding.initializationId, message.binding.travelLifecycleId)
                    .channelId = message.binding.privateChannelId
                is BindTravelId -> travel(message.binding.initializationId, message.binding.travelLifecycleId)
                    .travelId = message.binding.travelId
                is BindRid -> rid = message.binding.rid
                is CloseTravel -> {
                    // Only a terminal closure forgets the travel; any closure asks for an
                    // immediate flush.
                    if (message.closure.terminal) travels.remove(message.closure.travelLifecycleId)
                    scheduleFlush(0L)
                }
                is Record -> append(message)
                is ForceFlush -> {
                    // A forced flush skips the back-off wait, though backoffMillis keeps its value
                    // for the next failure.
                    retryAtMillis = 0L
                    startFlush()
                }
                is Flush -> if (message.token == flushToken) {
                    flushScheduled = false
                    startFlush()
                }
                is AuthCompleted -> onAuthCompleted(message)
                is CallFinished -> onCallFinished(message)
                is HealthSummary -> if (message.generation == generation) {
                    emitHealthSummary()
                    scope.launch(block = HealthSummaryLambda(this, 0L, generation))
                }
                is CommandSummary -> if (message.generation == generation) emitCommandSummary(message.version)
            }
        }
    }

    private fun loadSpool() {
        val result = runCatching { dependencies.spool.load() }.getOrNull()
        when (result?.status) {
            // A null result, from a throwing load, is reported like an I/O failure.
            null, LoadStatus.IoFailure -> report(Incident.SpoolUnavailable)
            LoadStatus.CorruptDeleted -> {
                report(Incident.SpoolCorruptDeleted)
                // After a corrupt or key-lost spool was deleted, storage is reset; a failure there
                // is ignored.
                runCatching { dependencies.resetStorage() }
            }
            LoadStatus.KeyLostDeleted -> {
                report(Incident.SpoolKeyLostDeleted)
                runCatching { dependencies.resetStorage() }
            }
            else -> Unit
        }
        // Recovered events are flushed after FLUSH_DELAY_MS, 5 s; with zero or an unknown count no
        // flush is scheduled.
        if ((result?.recoveredEvents ?: 0) > 0) scheduleFlush(FLUSH_DELAY_MS)
    }

    /**
     * Looks up or creates the travel state; initializationId is used only when the state is
     * created.
     */
    private fun travel(initializationId: String, travelLifecycleId: String): TravelState =
        travels.getOrPut(travelLifecycleId) {
            // Before a ninth travel is added, the one that is minimal under
            // SummaryVersionComparator is removed, keeping at most 8.
            if (travels.size >= MAX_TRAVEL_STATES) {
                travels.values.minWithOrNull(SummaryVersionComparator())?.let { travels.remove(it.travelLifecycleId) }
            }
            TravelState(initializationId, travelLifecycleId)
        }

    /**
     * A repeated ticket keeps the credential; a new one clears it, so the flush 5 s later requests
     * a fresh credential.
     */
    private fun useTicket(next: String) {
        if (next == ticket) return
        // A credential is fetched for one travel's ticket.
        ticket = next
        credential = null
        scheduleFlush(FLUSH_DELAY_MS)
    }

    /**
     * Turns one diagnostic record into a stored event; the travel is only looked up, so an unknown
     * travel adds no channel or travel id and skips the command limits.
     */
    private fun append(record: Record) {
        val event = record.event
        val safe = event.event
        val context = event.context
        val travel = context.travelLifecycleId?.let { travels[it] }
        // Blank tickets count as none; an event's ticket is adopted only while the pipeline holds
        // none.
        val eventTicket = event.internal?.ticket?.takeIf { it.isNotBlank() }
        if (ticket == null && eventTicket != null) useTicket(eventTicket)
        // Without the visitor key no dimensions exist, and the event is dropped.
        val dimensions = dependencies.dimensionsBuilder.buildDimensions(event.timestampEpochMs, record.runtimeState) ?: return
        // Level maps by constant name, falling back to Info; Primary events are MustDeliver, the
        // rest SendIfCheap; the ticket is stored with its fingerprint.
        val wire = TelemetryWireEvent(
            eventName = safe.name,
            eventId = event.eventId,
            timestampMillis = event.timestampEpochMs,
            initializationId = context.initializationId,
            level = EventLevel.entries.firstOrNull { it.name == safe.level.name } ?: EventLevel.DEFAULT,
            travelLifecycleId = context.travelLifecycleId,
            startAttemptId = context.startAttemptId,
            operationId = safe.operationId,
            sourceInitializeEventId = context.sourceInitializeEventId,
            eventRole = safe.eventRole,
            metricEligible = safe.metricEligible,
            phase = safe.phase?.name,
            result = safe.result?.name,
            durationMillis = safe.durationMs,
            errorCode = safe.errorCode,
            api = safe.api,
            requestId = safe.requestId,
            httpStatus = safe.httpStatus?.toLong(),
            reasonClass = safe.reasonClass?.name,
            mode = safe.mode?.rawValue,
            count = safe.count?.toLong(),
            stage = safe.stage?.name,
            action = safe.action?.name,
            stateFrom = safe.stateFrom,
            stateTo = safe.stateTo,
            ret = safe.ret?.toLong(),
            retriable = safe.retriable,
            fatal = safe.fatal,
            rootCauseId = safe.rootCauseId,
            rtcGeneration = safe.rtcGeneration,
            bytes = safe.bytes?.toLong(),
            queueDelayMs = safe.queueDelayMs,
            avgLatencyMs = safe.averageLatencyMs,
            trackKind = safe.trackKind?.name,
            available = safe.available,
            priority = if (safe.eventRole == EventRole.Primary) DurabilityMode.MustDeliver else DurabilityMode.P2,
            privateFields = PrivateFields(eventTicket, eventTicket?.let(::fingerprint)),
        )
        val stored = storedEvent(wire, dimensions, travel)
        // Travel actions of a known travel must pass admitCommand; a suppressed one is counted in
        // the travel's summary, not in accepted.
        if (travel != null && safe.name in TravelActions.travelActionSet && !admitCommand(travel, stored)) return
        accepted++
        store(stored)
        // MustDeliver asks for an immediate flush, other events for one in 5 s; scheduleFlush
        // keeps whichever deadline is earlier.
        scheduleFlush(if (wire.priority == DurabilityMode.MustDeliver) 0L else FLUSH_DELAY_MS)
    }

    /**
     * Pre-increments sequence; binding is Bound only when the travel has a channel id, and the
     * last argument is the clock time of storing, separate from the event's own timestamp.
     */
    private fun storedEvent(
        wire: TelemetryWireEvent,
        dimensions: TelemetryDimensions,
        travel: TravelState?,
    ): StoredTelemetryEvent = StoredTelemetryEvent(
        wire,
        telemetrySessionId,
        ++sequence,
        dimensions,
        travel?.channelId,
        if (travel?.channelId != null) ChannelBinding.Bound else ChannelBinding.Unbound,
        travel?.travelId,
        rid,
        dependencies.clock(),
    )

    /**
     * Per travel, command events are kept in detail up to the event and byte limits; the rest are
     * counted and summarised 10 s after the first one left out.
     */
    private fun admitCommand(travel: TravelState, event: StoredTelemetryEvent): Boolean {
        // Size is the JSON length from sizeOf; a travel holding 2,999 commands of 1,048,000 bytes
        // rejects a 600-byte command, since 1,048,600 exceeds 1,048,576.
        val bytes = sizeOf(event).toLong()
        if (travel.detailedCommands < COMMAND_EVENT_LIMIT && travel.detailedCommandBytes + bytes <= COMMAND_BYTE_LIMIT) {
            travel.detailedCommands++
            travel.detailedCommandBytes += bytes
            return true
        }
        // The detailed counters are not reset here, so after a travel crosses either limit its
        // later commands stay suppressed.
        travel.suppressedCommands++
        travel.suppressedBytes += bytes
        // Only the first suppression of a window schedules a summary; the captured generation lets
        // a summary from before the worker's end be ignored.
        if (travel.summaryVersion == null) {
            val version = ++summaryVersions
            val generation = generation
            travel.summaryVersion = version
            scope.launch { delayedCommandSummary(generation, version) }
        }
        return false
    }

    private fun emitCommandSummary(version: Long) {
        // If the travel was evicted or removed meanwhile, no travel holds the version and the
        // summary is dropped.
        val travel = travels.values.firstOrNull { it.summaryVersion == version } ?: return
        emitSummary(EventName.Progress, travel.initializationId, travel, travel.suppressedCommands, travel.suppressedBytes)
        // Resetting the counts and the version opens a new window, whose first suppression
        // schedules another summary.
        travel.suppressedCommands = 0
        travel.suppressedBytes = 0
        travel.summaryVersion = null
    }

    /** Once a minute, when records came in or were dropped: how many, and what is pending. */
    private fun emitHealthSummary() {
        // dropped is cleared before the initialization check, so a lost count read while no
        // initialization id is set is not carried forward, whereas accepted is kept.
        val lost = dropped.getAndSet(0)
        if (accepted == 0L && lost == 0L) return
        val id = initializationId ?: return
        // Count adds accepted and dropped records, so 40 and 3 give 43; bytes is the total size of
        // the events held in memory.
        emitSummary(EventName.RecorderStatus, id, null, accepted + lost, memorySizes.values.sum().toLong())
        accepted = 0
    }

    /**
     * Builds a summary event with fresh dimensions, so it is dropped like any event when no day id
     * resolves; it does not pass through admitCommand.
     */
    private fun emitSummary(name: EventName, initializationId: String, travel: TravelState?, count: Long, bytes: Long) {
        val now = dependencies.clock()
        val dimensions = dependencies.dimensionsBuilder.buildDimensions(now, dependencies.networkMonitor.runtimeState()) ?: return
        val wire = TelemetryWireEvent(
            eventName = name,
            eventId = UUID.randomUUID().toString(),
            timestampMillis = now,
            initializationId = initializationId,
            travelLifecycleId = travel?.travelLifecycleId,
            count = count,
            bytes = bytes,
        )
        store(storedEvent(wire, dimensions, travel))
        scheduleFlush(FLUSH_DELAY_MS)
    }

    /**
     * A throwing append is reported as spool unavailable, a memory-only rejection goes to memory
     * without a report, and a fallback is reported; in each of these cases the event joins the
     * memory queue.
     */
    private fun store(event: StoredTelemetryEvent) {
        val result = runCatching { dependencies.spool.append(event) }.getOrNull()
        when {
            result == null -> {
                report(Incident.SpoolUnavailable)
                keepInMemory(event)
            }
            result.status == MutationStatus.RejectedMemoryOnly -> keepInMemory(event)
            result.fallbackToMemory -> {
                report(Incident.MemoryFallback)
                keepInMemory(event)
            }
            else -> Unit
        }
    }

    /**
     * Ids already in memorySizes are skipped, so a duplicate is neither queued twice nor resized.
     */
    private fun keepInMemory(event: StoredTelemetryEvent) {
        if (event.wire.eventId in memorySizes) return
        queue += event
        memorySizes[event.wire.eventId] = sizeOf(event)
        // Evicts the lowest durability first, then the oldest.
        val evictionOrder = QueueSequenceComparator(QueueTimestampComparator(QueuePriorityComparator(this), this), this)
        // With 512 events queued, adding one evicts one; the byte total is recomputed on each
        // pass, and the new event itself may be the one evicted.
        while (queue.size > MEMORY_EVENT_LIMIT || memorySizes.values.sum() > MEMORY_BYTE_LIMIT) {
            val index = queue.indices.minWithOrNull(evictionOrder) ?: break
            memorySizes.remove(queue.removeAt(index).wire.eventId)
        }
    }

    /**
     * A failing spool removal is ignored; the memory copies are removed regardless.
     */
    private fun removeEvents(ids: Set<String>) {
        if (ids.isEmpty()) return
        runCatching { dependencies.spool.removeEvents(ids) }
        queue.removeAll { it.wire.eventId in ids }
        ids.forEach { memorySizes.remove(it) }
    }

    /**
     * Replaces matching memory events in place with a copy carrying the reason, so queue indexes
     * stay valid.
     */
    private fun deferEvents(ids: Set<String>, reason: DeferredReason) {
        runCatching { dependencies.spool.setReason(ids, reason) }
        for (index in queue.indices) {
            if (queue[index].wire.eventId in ids) queue[index] = queue[index].copy(deferredReason = reason)
        }
    }

    /** Spooled and memory events, most important first. */
    private fun pendingEvents(): List<StoredTelemetryEvent> {
        // Up to MAX_BATCH_EVENTS spooled events, or none if peek throws; all memory events not
        // already spooled are added, so the list can exceed that number.
        val spooled = runCatching { dependencies.spool.peek(MAX_BATCH_EVENTS).events }.getOrDefault(emptyList())
        val spooledIds = spooled.mapTo(HashSet()) { it.wire.eventId }
        return (spooled + queue.filter { it.wire.eventId !in spooledIds })
            .sortedWith(EventSequenceComparator(EventTimestampComparator(EventPriorityComparator(this))))
    }

    /**
     * At most one credential or upload call runs at a time; a missing backend or a closed pipeline
     * means no flush.
     */
    private fun startFlush() {
        if (closed.get() || inFlightCredentialCall.get() != null || inFlightUploadCall.get() != null) return
        val backend = dependencies.backend as? TelemetryBackendAvailable ?: return
        val now = dependencies.clock()
        // During back-off the flush is re-armed for the time left instead of running.
        if (now < retryAtMillis) {
            scheduleFlush(retryAtMillis - now)
            return
        }
        var events = pendingEvents()
        if (events.isEmpty()) return
        val credential = credential
        // A credential expiring within 30 s is renewed first: with expiry at 100,000 and now at
        // 75,000, 75,000 plus 30,000 gives 105,000, which is past the expiry.
        if (credential == null || credential.expiresAtMillis <= now + CREDENTIAL_MARGIN_MS) {
            requestCredential(backend, events)
            return
        }
        // Sends one batch and returns; later batches start from the startFlush that follows an
        // ack.
        while (events.isNotEmpty()) {
            val batch = events.take(batchLimit)
            val encoded = try {
                SlsBatchEncoder.buildBatch(now, batch)
            } catch (e: ValidationException) {
                // Too large: smaller batches, and an event too large alone is dropped.
                if (batch.size > 1) {
                    // Halving from a 20-event batch gives 10, then 5, 2 and 1; the limit holds
                    // until an ack restores it.
                    batchLimit = maxOf(1, batch.size / 2)
                } else {
                    // Removed from storage as well, so later flushes do not meet it again.
                    removeEvents(setOf(batch[0].wire.eventId))
                    events = events.drop(1)
                }
                continue
            }
            // The call id and event ids are set before the call starts, so its answer can be
            // matched in onCallFinished.
            val callId = UUID.randomUUID().toString()
            val call = backend.batchUploader.newUploadCall(credential, encoded)
            uploadCallId = callId
            uploadEventIds = batch.mapTo(LinkedHashSet()) { it.wire.eventId }
            inFlightUploadCall.set(call)
            scope.launch(block = ExecuteCallLambda(call, this, generation, callId))
            return
        }
    }

    /**
     * Prefers the current ticket, else the first ticket among the pending events; authGeneration
     * marks which answer counts.
     */
    private fun requestCredential(backend: TelemetryBackendAvailable, events: List<StoredTelemetryEvent>) {
        // Without a ticket the events wait for the next start attempt.
        val ticket = ticket ?: events.firstNotNullOfOrNull { it.wire.privateFields.ticket } ?: return
        val call = backend.ticketExchange.newExchangeCall(ticket)
        val callGeneration = ++authGeneration
        inFlightCredentialCall.set(call)
        scope.launch { CallExecutor(call, this@EventPipeline, callGeneration).run() }
    }

    private fun onAuthCompleted(message: AuthCompleted) {
        if (message.generation != authGeneration) return
        val result = message.result
        // Anything other than CredentialSuccess backs off; success restarts the flush with the new
        // credential.
        if (result is CredentialSuccess) {
            credential = result.credential
            startFlush()
        } else {
            backOff()
        }
    }

    private fun onCallFinished(message: CallFinished) {
        // Bookkeeping is cleared before branching, so a startFlush inside a branch can record its
        // own call.
        if (message.callId != uploadCallId) return
        val ids = uploadEventIds
        uploadCallId = null
        uploadEventIds = emptySet()
        when (val status = message.status) {
            is AckStatus -> {
                // An ack resets the back-off, the expired streak and the batch limit, then sends
                // the next batch.
                removeEvents(ids)
                backoffMillis = 0L
                expiredInARow = 0
                batchLimit = MAX_BATCH_EVENTS
                startFlush()
            }
            is RetryableOutcome -> {
                // Maps the reason by constant name, so a RateLimited reason becomes
                // DeferredInfo.RateLimited, with Network for names that match none.
                deferEvents(ids, DeferredInfo.entries.firstOrNull { it.name == status.reason.name } ?: DeferredInfo.Network)
                backOff()
            }
            is ExpiredCredential -> {
                credential = null
                deferEvents(ids, DeferredInfo.Credential)
                // The first expired answer since an ack refetches at once; a second one backs off.
                if (expiredInARow++ == 0) startFlush() else backOff()
            }
            is PayloadTooLargeStatus -> {
                // A multi-event batch halves the limit, 6 events giving 3; a single event is
                // removed.
                if (ids.size > 1) batchLimit = maxOf(1, ids.size / 2) else removeEvents(ids)
                startFlush()
            }
            is NotFound -> {
                // The credential is dropped and the events stay as they are for the attempt after
                // back-off.
                credential = null
                backOff()
            }
            // Schema rejections and permanent failures can't succeed on a retry.
            else -> {
                removeEvents(ids)
                startFlush()
            }
        }
    }

    private fun backOff() {
        // Delays run 5, 10, 20, 40, 80 and 160 s, then stay at the 300 s cap.
        backoffMillis = if (backoffMillis == 0L) INITIAL_BACKOFF_MS else minOf(backoffMillis * 2, MAX_BACKOFF_MS)
        retryAtMillis = dependencies.clock() + backoffMillis
        scheduleFlush(backoffMillis)
    }

    private fun scheduleFlush(delayMillis: Long) {
        val now = dependencies.clock()
        val deadline = now + delayMillis
        // A pending timer with an earlier or equal deadline wins; a sooner request replaces it
        // under a new token, so the older timer's Flush is ignored.
        if (flushScheduled && flushDeadline <= deadline) return
        flushScheduled = true
        flushDeadline = deadline
        val token = ++flushToken
        scope.launch { DelayedEmit(this@EventPipeline, deadline, now, token).run() }
    }

    private fun report(incident: Incident) {
        // Observer exceptions are swallowed so that reporting does not disturb the worker.
        runCatching { dependencies.storageIncidentObserver.report(incident) }
    }

    /**
     * Length of the JSON text in characters; a failing encode counts as 0.
     */
    private fun sizeOf(event: StoredTelemetryEvent): Int =
        runCatching { Json.encodeToString(StoredTelemetryEventSerializer, event).length }.getOrDefault(0)

    /**
     * First 8 bytes of SHA-256 as 16 lowercase hex digits; masking with 0xff makes each byte print
     * as two digits.
     */
    private fun fingerprint(ticket: String): String =
        MessageDigest.getInstance("SHA-256").digest(ticket.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private companion object {
        // As in TelemetryActorLimits.
        const val MEMORY_EVENT_LIMIT = 512
        /**
         * 262,144 is 256 KiB, measured in sizeOf's characters.
         */
        const val MEMORY_BYTE_LIMIT = 262_144
        const val COMMAND_EVENT_LIMIT = 3_000
        /**
         * 1 MiB of detailed commands per travel.
         */
        const val COMMAND_BYTE_LIMIT = 1_048_576L
        /**
         * Also the spool peek size in pendingEvents.
         */
        const val MAX_BATCH_EVENTS = 20
        const val MAX_TRAVEL_STATES = 8
        const val FLUSH_DELAY_MS = 5_000L
        const val CREDENTIAL_MARGIN_MS = 30_000L
        const val INITIAL_BACKOFF_MS = 5_000L
        const val MAX_BACKOFF_MS = 300_000L
    }
}

/** Closes the pipeline and waits until its worker has ended. */
internal suspend fun joinPipeline(pipeline: EventPipeline) {
    // Closing first lets the worker leave its loop; await then returns once the worker's finally
    // block has run, even when close was called earlier.
    pipeline.close()
    pipeline.ready.await()
}
