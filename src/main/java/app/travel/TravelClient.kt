/*
 * Coordinates one SDK instance's travel lifecycle. Facade operations go through runOperation,
 * which moves to the main dispatcher and refuses calls after close. startTravel checks the feature
 * gate, calls the API, stores the ActiveTravel, connects RTC or waits for an rtcConfig from
 * polling, and starts the status poll. RTC callbacks carry an rtcGeneration that must equal the
 * current one, so events from older connections are dropped; teardown bumps it too. Status from
 * operations and polls goes through applyStatus to listeners, while fatal errors and no-stream
 * timeouts tear down locally and end the travel on the server in the background.
 */
package app.travel

import app.rtc.RtcConfig
import app.rtc.RtcSessionManager
import app.rtc.parseConfig
import app.state.SharedState
import cn.zalterio.opensdk.AdventureCommand
import cn.zalterio.opensdk.EndTravelData
import cn.zalterio.opensdk.RewindTravelData
import cn.zalterio.opensdk.SDKConfig
import cn.zalterio.opensdk.SDKError
import cn.zalterio.opensdk.SendInstructData
import cn.zalterio.opensdk.StartTravelData
import cn.zalterio.opensdk.TravelStateData
import cn.zalterio.opensdk.TravelStatusValue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import logging.ZalteRioLogger
import telemetry.EventName
import telemetry.EventReporter
import telemetry.EventStage
import telemetry.RecorderBridge
import wire.ApiClient
import wire.EndTravelRequest
import wire.EndTravelResponse
import wire.TravelStatusWireData

/**
 * One SDK instance: runs the facade's operations against the API server and the RTC session,
 * polls the active travel's status and reports status changes and fatal errors to listeners.
 * State is read and written on [RuntimeExecution.mainDispatcher].
 */
internal class TravelClient(
    val config: SDKConfig,
    val apiClient: ApiClient,
    rtcManager: RtcSessionManager,
    private val clientIdentity: ClientIdentity,
    private val runtimeExecution: RuntimeExecution,
) {
    val rtcSession: RtcSessionManager = rtcManager
    val eventDispatcher = EventDispatcher()

    private val recorder = runtimeExecution.diagnosticRecorder
    private val telemetryBridge = RecorderBridge(recorder)
    /**
     * A SupervisorJob keeps one failing child, such as a poll or a timer, from cancelling the
     * others; close cancels the whole scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + runtimeExecution.mainDispatcher + UncaughtExceptionHandler(CoroutineExceptionHandler),
    )

    /**
     * Once set it is never cleared, so after close every operation fails with 100001.
     */
    @Volatile
    private var closed = false
    /**
     * Only one startTravel can hold this at a time; a concurrent second call fails with 103004.
     */
    private val startReserved = AtomicBoolean(false)

    // Travel state
    @Volatile
    var activeTravel: ActiveTravel? = null
    @Volatile
    var ending = false
    @Volatile
    var pendingStart: Job? = null
    @Volatile
    var pausePhase = PausePhase.Normal
    @Volatile
    var streaming = false
    /**
     * Incremented by each connectRtc and each teardown; RTC callbacks carrying any other value are
     * ignored.
     */
    @Volatile
    var rtcGeneration = 0L
    @Volatile
    var pendingOperation: TravelRecord? = null
    /**
     * Set to SETTLE_POLLS by each operation result; pollStatusOnce drops pendingOperation once
     * this reaches zero or below.
     */
    @Volatile
    var fastPollsLeft = 0
    @Volatile
    var recoveryQueued = false
    val streamStatusTracker = StateHolder()

    private var startSpan: EventReporter? = null
    private var noStreamTimeoutSec: Int? = null
    private var pollJob: Job? = null
    private var connectJob: Job? = null
    private var callbackTimeoutJob: Job? = null
    private var noStreamJob: Job? = null
    private var commandJob: Job? = null

    // Feature gate
    val sessionMutex = Mutex()
    @Volatile
    var featureGate: FeatureGateState? = null
    /**
     * The tokenEpoch seen when the last successful gate fetch began, so a token changed during a
     * fetch leaves this behind tokenEpoch.
     */
    @Volatile
    var boundEpoch: Int? = null
    @Volatile
    var tokenEpoch = 0
    @Volatile
    var fetchStartedAt = 0L
    @Volatile
    var nextPollMs = GATE_REFRESH_MS
    /**
     * updateToken only launches a refresh when it can flip this from false to true, so overlapping
     * token updates start one refresh.
     */
    val refreshInFlight = AtomicBoolean(false)
    private var gateLoop: Job? = null

    init {
        // Telemetry calls throughout are wrapped in runCatching, so a telemetry failure never
        // stops construction or an operation.
        runCatching { recorder.session.begin() }
        rtcSession.onStreamReady = { generation, stage -> onStreamReady(generation, stage) }
        rtcSession.onStreamStopped = { generation -> onStreamStopped(generation) }
        rtcSession.onConnectionLost = { generation ->
            if (generation == rtcGeneration) ZalteRioLogger.warn("travel.rtc.connectionLost")
        }
        rtcSession.onRecovered = { generation, _ ->
            if (generation == rtcGeneration) recoveryQueued = true
        }
    }

    /**
     * Monotonic time is used for elapsed intervals; wall time from System.currentTimeMillis is
     * used only for stored timestamps.
     */
    fun clock(): Long = runtimeExecution.monotonicNowMs()

    // Lifecycle

    fun ensureNotClosed() {
        if (closed) throw SDKError(100001)
    }

    fun tryReserveStart(): Boolean = startReserved.compareAndSet(false, true)

    fun releaseStartReservation() {
        startReserved.set(false)
    }

    /** Stops every job, releases the RTC engine and closes telemetry; never suspends. */
    fun close() {
        if (closed) return
        closed = true
        // The scope is cancelled first, so no poll, timer or connect job acts on the state cleared
        // below.
        scope.cancel()
        activeTravel = null
        // Each release step is wrapped separately, so one failing step does not skip the rest.
        runCatching { rtcSession.release() }
        runCatching { telemetryBridge.stopSession(true) }
        runCatching { telemetryBridge.close() }
    }

    private suspend fun <T> runOperation(block: suspend () -> T): T =
        withContext(runtimeExecution.mainDispatcher) {
            EnsureNotClosedThenRunTask(this@TravelClient, RunBlockTask(block)::run).run()
        }

    private fun requireActiveTravel(): ActiveTravel = activeTravel ?: throw SDKError(103001)

    fun updateToken(token: String) {
        SharedState.currentToken = token
        // Counts token changes; fetchFeatureGateOnce compares against it through boundEpoch.
        tokenEpoch += 1
        // A changed account refreshes the feature gate in the background.
        if (featureGate != null && refreshInFlight.compareAndSet(false, true)) {
            scope.launch { RefreshTask(this@TravelClient, false).run() }
        }
    }

    // Operations

    suspend fun startTravel(ticket: String, maxExperienceTimeSec: Int? = null): StartTravelData = runOperation {
        if (!tryReserveStart()) throw SDKError(103004)
        pendingStart = currentCoroutineContext()[Job]
        try {
            // Checked after the reservation, so two racing starts cannot both get past it.
            if (activeTravel != null) throw SDKError(103002)
            runCatching { recorder.session.attachTicket(ticket) }
            // startSpan stays null when telemetry fails; endSpan then receives null.
            startSpan = runCatching { telemetryBridge.startSpan(EventName.SPAN_START) }.getOrNull()
            try {
                // A gated SDK fails here with 108001 before the travel is requested.
                checkFeatureGate()
                val wire = apiClient.startTravel(ticket, maxExperienceTimeSec)
                val data = wire.toStartTravelData()
                val travelId = data.encryptedTravelId
                runCatching { recorder.session.bindTravel(travelId) }
                runCatching { recorder.session.setMode(data.mode.rawValue) }
                // Per-travel state is reset before activeTravel is published, so callbacks and
                // polls for the new travel start from a clean state.
                ending = false
                streaming = false
                pausePhase = PausePhase.Normal
                pendingOperation = null
                fastPollsLeft = 0
                setStreamStage(ConnectionStage.IDLE)
                activeTravel = ActiveTravel(travelId, data.mode, TravelStatusValue.Init, data.version, data.creationModel)
                val rtcConfig = wire.rtcConfig?.parseConfig()
                if (rtcConfig != null) {
                    connectRtc(rtcConfig, travelId, false)
                } else {
                    // Without an rtcConfig the stream must arrive through the status poll in time.
                    callbackTimeoutJob = scope.launch { CallbackTimeoutTask(this@TravelClient, travelId).run() }
                }
                // The server's timeout arms the no-stream timer; null or a value of zero or below
                // leaves it disarmed.
                ArmNoStreamTimerTask(this@TravelClient, travelId, wire.noStreamAutoEndTimeoutSec).run()
                pollJob = scope.launch { PollLoopTask(this, this@TravelClient, travelId).run() }
                ZalteRioLogger.info("travel.start.success") { "travelId=$travelId, mode=${data.mode.rawValue}" }
                data
            } catch (error: Throwable) {
                // While no travel is stored, the start span and telemetry session are closed here;
                // once one is stored, teardown owns them.
                if (activeTravel == null) {
                    runCatching { telemetryBridge.endSpan(false, startSpan) }
                    runCatching { telemetryBridge.stopSession(false) }
                }
                throw error
            }
        } finally {
            // Runs on success, failure and cancellation alike, so a failed start never blocks
            // later ones.
            pendingStart = null
            releaseStartReservation()
        }
    }

    suspend fun pauseTravel(): TravelStateData = runOperation { PauseOperationTask(this).run() }

    suspend fun pause(): TravelStateData {
        val travel = requireActiveTravel()
        val result = PauseTravelLambda(this, travel).invoke()
        onOperationResult(travel.encryptedTravelId, "pause", result.status)
        return result
    }

    suspend fun resumeTravel(): TravelStateData = runOperation {
        val travel = requireActiveTravel()
        val result = resumeTravel(this, travel)
        onOperationResult(travel.encryptedTravelId, "resume", result.status)
        result
    }

    suspend fun rewindTravel(rewindToSec: Double): RewindTravelData = runOperation { rewind(rewindToSec) }

    suspend fun rewind(position: Double): RewindTravelData {
        val travel = requireActiveTravel()
        val result = RewindTravelLambda(this, travel, position).invoke()
        onOperationResult(travel.encryptedTravelId, "rewind", result.status)
        return result
    }

    suspend fun sendInstruct(content: String): SendInstructData = runOperation {
        // The travel id is read once, when the instruction is sent.
        SendInstructLambda(this, requireActiveTravel().encryptedTravelId, content).invoke()
    }

    suspend fun prompt(travelId: String, content: String): SendInstructData {
        val wire = apiClient.sendInstruct(travelId, content)
        return SendInstructData(wire.encryptedTravelId, wire.content, wire.accepted)
    }

    suspend fun endTravel(): EndTravelData = runOperation { EndTravelLambda(this).invoke() }

    suspend fun finishTravel(): EndTravelData {
        val travel = requireActiveTravel()
        // Set before the request, so polls and the no-stream timer stop acting on the travel while
        // it is being ended.
        ending = true
        val wire = try {
            apiClient.post(
                "endTravel",
                "travels/end",
                EndTravelRequest(travel.encryptedTravelId, null, apiClient.userAgent),
                EndTravelRequest.serializer(),
                EndTravelResponse.serializer(),
            )
        } catch (error: Throwable) {
            // The travel stays active, so the end can be retried.
            if (activeTravel === travel) ending = false
            throw error
        }
        val status = ValueMapper.parseTravelStatus(wire.status)
        // Compared by id, because a fatal error or a Completed poll may have torn the travel down
        // during the request.
        if (activeTravel?.encryptedTravelId == travel.encryptedTravelId) {
            applyStatus(travel.encryptedTravelId, status)
            teardown(true)
        }
        // A missing endedAt becomes an empty string and a missing durationSec becomes 0.
        return EndTravelData(wire.encryptedTravelId, status, wire.endedAt.orEmpty(), wire.durationSec ?: 0)
    }

    private fun onOperationResult(travelId: String, kind: String, status: TravelStatusValue) {
        // Results that arrive after their travel was replaced or ended are ignored.
        if (activeTravel?.encryptedTravelId != travelId) return
        // The next polls run faster until the server's status settles.
        pendingOperation = TravelRecord(System.currentTimeMillis(), kind, clock(), travelId)
        // The next 4 polls count as fast polls.
        fastPollsLeft = SETTLE_POLLS
        applyStatus(travelId, status)
    }

    // Commands

    fun sendCommand(command: AdventureCommand) {
        // Runs on the caller's thread rather than through runOperation; latency is measured with
        // the monotonic clock.
        ensureNotClosed()
        val started = clock()
        try {
            rtcSession.sendData(Json.encodeToString(AdventureCommand.serializer(), command))
        } catch (error: SDKError) {
            // Only an SDKError is recorded before being rethrown; other exception types propagate
            // unrecorded.
            runCatching { telemetryBridge.recordCommand(command, (clock() - started).toInt(), error, EventStage.Ready) }
            throw error
        }
        runCatching { telemetryBridge.recordCommand(command, (clock() - started).toInt(), null, EventStage.Ready) }
        // A command holds until a newer one arrives; after COMMAND_HOLD_MS a neutral one clears it.
        commandJob?.cancel()
        // Each command restarts the hold timer, so commands at 0 ms and 300 ms lead to a clear
        // command at 800 ms.
        commandJob = scope.launch(block = DelayedClearLambda(COMMAND_HOLD_MS, this))
    }

    fun sendClearCommand(travelId: String) {
        // No clear is sent for a travel that was replaced or is ending.
        if (activeTravel?.encryptedTravelId != travelId || ending) return
        try {
            rtcSession.sendData(Json.encodeToString(AdventureCommand.serializer(), CLEAR_COMMAND))
        } catch (error: SDKError) {
            // A failed clear command is only logged and never reaches the caller.
            ZalteRioLogger.warn("travel.command.clearFailed") { "code=${error.code}" }
        }
    }

    // RTC

    private fun connectRtc(rtcConfig: RtcConfig, travelId: String, isRecovery: Boolean) {
        rtcGeneration += 1
        // The generation is captured locally so the job can tell later whether a newer connect or
        // a teardown superseded it.
        val generation = rtcGeneration
        runCatching { telemetryBridge.openChannel(rtcConfig.channelId) }
        // Only one connect job runs at a time; a new connect cancels the previous one.
        connectJob?.cancel()
        connectJob = scope.launch {
            ConnectResultLambda(this@TravelClient, rtcConfig, generation, isRecovery, travelId).invoke(this)
            // A join that returned for the current attempt has its first frame.
            if (isActive && rtcGeneration == generation && !ending && activeTravel?.encryptedTravelId == travelId) {
                onStreamStarted()
            }
        }
    }

    private fun setStreamStage(stage: ConnectionStage) {
        streamStatusTracker.state = stage
        streamStatusTracker.timestamp = System.currentTimeMillis()
    }

    private fun onStreamReady(generation: Long, stage: ConnectionStage) {
        // Events from an older generation, or with no travel active, are dropped.
        if (generation != rtcGeneration || activeTravel == null) return
        setStreamStage(stage)
        if (stage == ConnectionStage.FirstFrame) onStreamStarted()
    }

    private fun onStreamStarted() {
        // Only the first start after a stop takes effect; it also cancels the timeout for a stream
        // that had to come through polling.
        if (streaming) return
        streaming = true
        setStreamStage(ConnectionStage.FirstFrame)
        callbackTimeoutJob?.cancel()
        callbackTimeoutJob = null
        ZalteRioLogger.info("travel.stream.ready") { "rtcGeneration=$rtcGeneration" }
    }

    private fun onStreamStopped(generation: Long) {
        val travel = activeTravel ?: return
        // A stop during ending is ignored, so no no-stream timer is armed while the travel is
        // being ended.
        if (generation != rtcGeneration || ending) return
        streaming = false
        setStreamStage(ConnectionStage.IDLE)
        // Reuses the last timeout given to armNoStreamTimer, so the countdown restarts in full
        // after each stop.
        armNoStreamTimer(travel.encryptedTravelId, noStreamTimeoutSec)
    }

    fun armNoStreamTimer(travelId: String, timeoutSec: Int?) {
        noStreamJob?.cancel()
        noStreamJob = null
        noStreamTimeoutSec = timeoutSec
        // The old job is already cancelled, so a null or non-positive timeout also turns an armed
        // timer off.
        if (timeoutSec == null || timeoutSec <= 0) return
        noStreamJob = scope.launch(block = NoStreamTimeoutLambda(timeoutSec, this, travelId))
    }

    fun autoEndNoStream(travelId: String) {
        if (activeTravel?.encryptedTravelId != travelId) return
        ZalteRioLogger.warn("travel.noStream.autoEnd") { "timeoutSec=$noStreamTimeoutSec" }
        // Goes through onFatal, which notifies listeners with 105006 and ends the travel.
        onFatal(SDKError(105006))
    }

    // Status polling

    suspend fun pollStatus(travelId: String, pollReason: String) {
        // coroutineScope ties the loop's children to the caller, so cancelling the poll job stops
        // them all.
        coroutineScope { PollingLoopLambda(this@TravelClient, travelId, pollReason).invoke(this) }
    }

    suspend fun pollStatusOnce(travelId: String, pollReason: String) {
        val wire: TravelStatusWireData = try {
            TravelStatusSendLambda(this, travelId).invoke()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so teardown can stop the poll; any other error skips just
            // this poll.
            throw cancelled
        } catch (error: Throwable) {
            ZalteRioLogger.warn("travel.poll.failed") { "reason=$pollReason, ${ZalteRioLogger.describeError(error)}" }
            return
        }
        // A response that arrives after the end began, or for another travel, is dropped.
        if (ending || activeTravel?.encryptedTravelId != travelId) return
        pendingOperation?.let { record ->
            record.lastStatus = wire
            // The record keeps the latest status while fast polls remain, and is dropped after
            // them.
            if (fastPollsLeft <= 0) pendingOperation = null
        }
        val status = ValueMapper.parseTravelStatus(wire.status)
        applyStatus(travelId, status)
        if (status == TravelStatusValue.Completed || status == TravelStatusValue.Failed) {
            // Completed counts as a successful end and Failed as a failed one.
            teardown(status == TravelStatusValue.Completed)
            return
        }
        // The stream's rtcConfig may only arrive with a later status.
        if (connectJob == null) {
            // connectJob is null until connectRtc first runs for this travel and again after
            // teardown.
            wire.rtcConfig?.parseConfig()?.let { connectRtc(it, travelId, false) }
        }
    }

    private fun applyStatus(travelId: String, status: TravelStatusValue) {
        val travel = activeTravel?.takeIf { it.encryptedTravelId == travelId } ?: return
        // pausePhase follows every status, even when the status itself did not change.
        pausePhase = if (status == TravelStatusValue.Paused) PausePhase.Paused else PausePhase.Normal
        // An unchanged status is neither stored again nor sent to listeners.
        if (travel.status == status) return
        activeTravel = travel.copy(status = status)
        runCatching { telemetryBridge.recordTransition(travel.status.rawValue, status.rawValue) }
        eventDispatcher.emitStatus(status)
    }

    // Feature gate

    private suspend fun checkFeatureGate() {
        if (gateLoop == null) {
            // The refresh loop is launched on the first start and then keeps running for the
            // instance's lifetime.
            gateLoop = scope.launch(block = FeatureGateRefreshLoop(this))
        }
        refreshInFlight.set(true)
        RefreshTask(this, false).run()
        // With no gate known, for example when every fetch has failed, the start goes ahead.
        val gate = featureGate ?: return
        // checkGate returns null when the gate allows the SDK.
        val reason = VersionGate.checkGate(state = gate) ?: return
        val description = VersionGate.describeGateReason(reason, gate.message, gate.minSupportedVersion)
        ZalteRioLogger.error("travel.start.gated") { description }
        throw SDKError(108001, description)
    }

    suspend fun fetchFeatureGateOnce() {
        // The refresh loop measures the next delay from this moment.
        fetchStartedAt = clock()
        // The epoch is read before the request, so a token change during the fetch is not marked
        // as covered.
        val epoch = tokenEpoch
        try {
            val wire = apiClient.fetchFeatureGate(clientIdentity)
            featureGate = FeatureGateState(wire.enabled, wire.minSupportedVersion, wire.message)
            boundEpoch = epoch
            // refreshAfterSec 120 gives 120000 ms; null, zero or a negative value gives the 300000
            // ms default.
            nextPollMs = wire.refreshAfterSec?.takeIf { it > 0 }?.let { it * 1000L } ?: GATE_REFRESH_MS
            runCatching { telemetryBridge.bindRid(wire.rid) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            // The last known gate stays; without one the start goes ahead.
            nextPollMs = GATE_RETRY_MS
            ZalteRioLogger.warn("travel.featureGate.failed") { ZalteRioLogger.describeError(error) }
        }
    }

    // Errors

    fun onFatal(error: SDKError) {
        val travel = activeTravel
        // Ignored when no travel is active or an end is already in progress, so one travel reports
        // at most one fatal error.
        if (ending || travel == null) return
        ending = true
        ZalteRioLogger.error("travel.fatal") { "code=${error.code}, travelId=${travel.encryptedTravelId}" }
        runCatching { telemetryBridge.recordError(true, error, EventStage.Connect) }
        // Listeners get the error before teardown clears the travel.
        eventDispatcher.emitError(error)
        teardown(false)
        // The id was captured above, because teardown has already cleared activeTravel.
        scope.launch { EndTravelTask(this@TravelClient, travel.encryptedTravelId).run() }
    }

    /** Ends the local side of the active travel: jobs, RTC channel and telemetry lifecycle. */
    private fun teardown(succeeded: Boolean) {
        // Teardown may run inside one of these jobs, such as the poll; cancellation is
        // cooperative, so the rest of this method still runs.
        for (job in listOf(pollJob, connectJob, callbackTimeoutJob, noStreamJob, commandJob)) job?.cancel()
        pollJob = null
        connectJob = null
        callbackTimeoutJob = null
        noStreamJob = null
        commandJob = null
        activeTravel = null
        streaming = false
        pausePhase = PausePhase.Normal
        pendingOperation = null
        fastPollsLeft = 0
        // Bumped so late callbacks from the connection being dropped are ignored.
        rtcGeneration += 1
        // Reset here, so the next startTravel begins with ending false.
        ending = false
        setStreamStage(ConnectionStage.IDLE)
        runCatching { rtcSession.disconnect() }
        runCatching { telemetryBridge.endSpan(succeeded, startSpan) }
        runCatching { telemetryBridge.stopSession(false) }
        startSpan = null
    }

    private companion object {
        /**
         * Feature gate refresh every 5 minutes unless the server gives its own interval.
         */
        const val GATE_REFRESH_MS = 300_000L
        /**
         * After a failed gate fetch the next try comes 1 minute later.
         */
        const val GATE_RETRY_MS = 60_000L
        const val SETTLE_POLLS = 4
        const val COMMAND_HOLD_MS = 500L
        val CLEAR_COMMAND = AdventureCommand("None", "None", "None")
    }
}
