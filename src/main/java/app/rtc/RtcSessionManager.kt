/*
 * Manages one RTC connection on top of the Aliyun engine. joinChannel creates or reuses the
 * engine, opens an attempt through ConnectionGuard, runs setupEngine under a timeout and then
 * waits for that attempt's result. Engine events reach per-attempt handlers built by the two
 * factories, and dispatch and stopRemoteStream forward them to the public callbacks on the main
 * thread only while that attempt is still current. disconnect clears the attempt and leaves the
 * channel, while release also bumps the generation and destroys the engine. Attempt, pending-join,
 * leave and generation state is changed under stateHolder.lock, while the session flags are
 * volatile fields.
 */
package app.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import cn.zalterio.opensdk.LogLevel
import cn.zalterio.opensdk.SDKError
import com.alivc.rtc.AliRtcAuthInfo
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngine.AliRtcDataChannelMsg
import com.alivc.rtc.AliRtcEngine.AliRtcDataMsgType
import com.alivc.rtc.AliRtcEngine.AliRtcRenderMode
import com.alivc.rtc.AliRtcEngine.AliRtcVideoCanvas
import com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack
import com.alivc.rtc.AliRtcEngineEventListener
import com.alivc.rtc.AliRtcEngineImpl
import com.alivc.rtc.AliRtcEngineNotify
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import logging.ZalteRioLogger as SdkLogger
import telemetry.DisconnectReason
import telemetry.EventStage
import telemetry.SafeCalls
import telemetry.StageTelemetry
import telemetry.TelemetryRecorder
import telemetry.TravelTelemetry
import app.travel.ConnectionStage

/**
 * RTC session owner that wraps the Aliyun RTC engine.
 *
 * The manager keeps telemetry/status logging, attempt lifecycle handling, and callback
 * registration together: join/leave, remote video binding and data-channel operations.
 */
internal class RtcSessionManager(
    context: Context,
    diagnosticRecorder: TelemetryRecorder,
) {
    private val appContext = context.applicationContext
    /**
     * Bound to the main looper, so dispatch and stopRemoteStream run the public callbacks on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Created lazily with AliRtcEngine.getInstance by joinChannel or bindRemoteView, and set back
     * to null only by release after destroy succeeds.
     */
    @Volatile
    private var engine: AliRtcEngineImpl? = null
    /**
     * Held weakly, so the manager never keeps the view alive; once the view is collected,
     * bindRemoteView skips binding.
     */
    var remoteViewRef: WeakReference<SurfaceView>? = null

    /** Remote user ID. @Volatile for cross-thread visibility. */
    @Volatile
    var remoteUserId: String? = null

    /**
     * Paired with remoteUserId for binding; disconnect and release clear both.
     */
    @Volatile
    var remoteVideoTrack: AliRtcVideoTrack? = null
    /**
     * Its lock guards currentAttempt, pendingJoinGeneration, activeLeave and generation, which
     * disconnect, release and joinChannel read together.
     */
    private val stateHolder = ConnectionGuard()
    @Volatile
    var dataChannelEnabled = false
    internal val joinRecorder = StageTelemetry(diagnosticRecorder)
    private val mediaRecorder = TravelTelemetry(diagnosticRecorder)
    /**
     * Copied from setupEngine's enableStats; while true, each successful sendData reports a
     * completion to mediaRecorder.
     */
    @Volatile
    private var statsActive = false
    /**
     * Every callback receives the attempt's rtcGeneration, so a listener can tell which connection
     * an event belongs to.
     */
    var onStreamStopped: ((Long) -> Unit)? = null
    var onStreamReady: ((Long, ConnectionStage) -> Unit)? = null
    var onRecovered: ((Long, Long?) -> Unit)? = null
    var onConnectionLost: ((Long) -> Unit)? = null

    /**
     * The callback passed in was captured earlier by dispatch; if disconnect or release has since
     * replaced or cleared the current attempt, nothing is invoked.
     */
    private fun invokeIfCurrent(attempt: RtcAttempt, callback: ((Long, ConnectionStage) -> Unit)?, detail: ConnectionStage) {
        if (stateHolder.isCurrent(attempt) && callback != null) {
            callback(attempt.rtcGeneration, detail)
        }
    }

    /**
     * The attempt is looked up under the lock, but its flag is written and the channel signalled
     * outside it; trySend does not suspend, so this may be called from any thread.
     */
    fun updateRecovery(recovering: Boolean, rtcGeneration: Long) {
        val attempt = synchronized(stateHolder.lock) {
            // Only the attempt whose rtcGeneration matches is updated. Stale calls return without
            // effect.
            stateHolder.currentAttempt?.takeIf { it.rtcGeneration == rtcGeneration }
        } ?: return
        attempt.recovering = recovering
        attempt.eventChannel.trySend(Unit)
    }

    /**
     * Each attempt gets its own listener and notify handler bound to it, so events from an earlier
     * engine session still carry their old attempt and fail the isCurrent check.
     */
    private val eventListenerFactory: (RtcAttempt) -> AliRtcEngineEventListener = { attempt -> EngineEventHandler(this, attempt) }
    private val notifyFactory: (RtcAttempt) -> AliRtcEngineNotify = { attempt -> EngineNotifyHandler(this, attempt) }

    private val volumeObserver = AudioVolumeObserver()

    /**
     * Runs at the start of setupEngine: the flags are reset and Configured is dispatched before
     * the new listeners are registered.
     */
    private val engineSetup: (AliRtcEngine, RtcAttempt) -> Unit = { engine, attempt ->
        dataChannelEnabled = false
        statsActive = false
        dispatch(attempt, ConnectionStage.Configured)
        engine.setRtcEngineEventListener(eventListenerFactory(attempt))
        engine.setRtcEngineNotify(notifyFactory(attempt))
    }

    /**
     * Leave the RTC channel and close the current attempt.
     */
    fun disconnect() {
        // Read before the reset below, only for the log line.
        val connectedBeforeStop = dataChannelEnabled
        val leaveRequest: LeaveRequest?
        val attemptToClose: RtcAttempt?
        synchronized(stateHolder.lock) {
            attemptToClose = stateHolder.currentAttempt
            stateHolder.currentAttempt = null
            // A leave is only issued when a join is pending and no leave is already active; a
            // second disconnect therefore finds pendingJoinGeneration null and only resets local
            // state.
            leaveRequest = if (stateHolder.pendingJoinGeneration != null && stateHolder.activeLeave == null) {
                LeaveRequest(stateHolder.generation).also { stateHolder.activeLeave = it }
            } else {
                null
            }
            // Cleared in every case, so the next joinChannel does not disconnect again.
            stateHolder.pendingJoinGeneration = null
        }
        // Closed outside the lock, after the attempt is no longer current.
        attemptToClose?.close()
        dataChannelEnabled = false
        statsActive = false
        remoteUserId = null
        remoteVideoTrack = null
        val engine = engine
        // Local state above is reset even when no leave is due or no engine exists.
        if (leaveRequest == null || engine == null) return
        SdkLogger.log(LogLevel.DEBUG, "rtc.disconnect.begin") { "connected=$connectedBeforeStop" }

        // Stop publish/preview work, then leave channel.
        runCatching { engine.publishLocalVideoStream(false) }
        runCatching { engine.publishLocalAudioStream(false) }
        runCatching { engine.enableStatsReport(false) }
        runCatching { engine.enableAudioVolumeIndication(0, 3, 1) }
        runCatching { engine.unRegisterAudioVolumeObserver() }
        runCatching { engine.stopPreview() }

        // A nonzero return or a thrown exception completes the LeaveRequest right away; a zero
        // return leaves it open until onLeaveResult delivers the engine's code.
        val leaveResult = runCatching { engine.leaveChannel() }
        // Receives null when leaveChannel threw.
        joinRecorder.reportStatus(leaveResult.getOrNull())
        leaveResult.getOrNull()?.takeIf { it != 0 }?.let { code ->
            stateHolder.completeLeaveWithCode(leaveRequest, code)
            SdkLogger.warn("rtc.leave.call.failed") { "ret=$code" }
        }
        leaveResult.exceptionOrNull()?.let { throwable ->
            stateHolder.completeLeaveWithError(leaveRequest, throwable)
            SdkLogger.log(LogLevel.WARN, "rtc.leave.call.failed", throwable) {
                SdkLogger.describeError(throwable)
            }
        }
    }

    /**
     * Destroy the engine and reset the session state.
     */
    fun release() {
        val attemptToClose: RtcAttempt?
        val leaveToCancel: LeaveRequest?
        val targetGeneration: Long
        // The current attempt, the active leave and the pending join are all taken and cleared in
        // one locked step, so disconnect cannot interleave.
        synchronized(stateHolder.lock) {
            attemptToClose = stateHolder.currentAttempt
            leaveToCancel = stateHolder.activeLeave
            stateHolder.currentAttempt = null
            stateHolder.activeLeave = null
            stateHolder.pendingJoinGeneration = null
            // Stays set until confirm at the end; if destroy throws, confirm is skipped and the
            // next joinChannel sees isUnconfirmed and calls release again.
            stateHolder.unconfirmed = true
            // Moves to a new generation; a LeaveRequest from disconnect still holds the older
            // value.
            stateHolder.generation++
            targetGeneration = stateHolder.generation
        }
        attemptToClose?.close()
        // A leave still waiting for onLeaveResult is cancelled rather than completed.
        leaveToCancel?.resultSignal?.cancel()
        dataChannelEnabled = false
        statsActive = false
        remoteUserId = null
        remoteVideoTrack = null
        // CancellationException is rethrown unchanged so coroutine cancellation keeps propagating;
        // any other failure becomes SDKError 105001, and the engine reference is kept.
        try {
            engine?.destroy()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw SDKError(105001, e)
        }
        engine = null
        stateHolder.confirm(targetGeneration)
    }

    /** Bind remote video once both userId and track are available. */
    fun bindRemoteView() {
        // The volatile fields are read once into locals, so the null checks and the calls below
        // see the same values.
        val userId = remoteUserId
        val track = remoteVideoTrack
        val view = remoteViewRef?.get()
        if (userId == null || track == null || view == null) {
            SdkLogger.log(LogLevel.DEBUG, "rtc.remoteView.bindSkipped") {
                "hasUser=${userId != null}, hasTrack=${track != null}, hasView=${view != null}"
            }
            return
        }

        val canvas = AliRtcVideoCanvas()
        canvas.view = view
        canvas.renderMode = AliRtcRenderMode.AliRtcRenderModeClip

        // Binding may be the first engine use, so the engine is created here as in joinChannel.
        val eng = engine
            ?: AliRtcEngine.getInstance(appContext).also {
                SdkLogger.debug("rtc.engine.created")
                engine = it
            }

        SdkLogger.log(LogLevel.DEBUG, "rtc.remoteView.bind") {
            "userId=${SdkLogger.maskSecret(userId)}, track=$track"
        }
        // A nonzero config result is reported as a non-fatal RemoteView failure, and subscribing
        // is still attempted.
        val configRet = eng.setRemoteViewConfig(canvas, userId, track)
        if (configRet != 0) {
            joinRecorder.reportStageFailure(EventStage.RemoteView,
                configRet,
                DisconnectReason.RemoteViewFailed,
                false)
        }
        val subscribeRet = eng.subscribeRemoteMediaStream(userId, track, true, true)
        if (subscribeRet != 0) {
            joinRecorder.reportStageFailure(EventStage.RemoteView,
                subscribeRet,
                DisconnectReason.RemoteViewFailed,
                false)
        }
    }

    /** A new view for the remote video, bound as soon as the remote user and track are known. */
    fun createAndAttachRemoteView(): SurfaceView {
        // Only a weak reference is kept, so the caller must hold the returned view; binding
        // happens now if user and track are already known.
        val view = SurfaceView(appContext)
        remoteViewRef = WeakReference(view)
        bindRemoteView()
        return view
    }

    /** Leave result from the engine: completes the pending leave, whatever attempt issued it. */
    fun onLeaveResult(code: Int) {
        // Not filtered by attempt or generation.
        stateHolder.completeLeave(code)
    }

    /**
     * Full connect flow:
     *  1. create the engine
     *  2. set up the engine and join the channel within the timeout
     *  3. wait for the first video frame
     */
    suspend fun joinChannel(
        config: RtcConfig,
        timeout: Long,
        connectGen: Long,
        adventureEntryMode: Boolean,
        isRecovery: Boolean,
    ) {
        ConnectLogger.logConnectBegin(config, timeout)

        // Leave a pending join and destroy an unconfirmed engine before reconnecting.
        if (synchronized(stateHolder.lock) { stateHolder.pendingJoinGeneration } != null) {
            disconnect()
        }
        // An engine whose last destroy did not confirm is torn down again before reuse.
        if (stateHolder.isUnconfirmed()) {
            release()
        }

        val eng = engine
            ?: AliRtcEngine.getInstance(appContext).also {
                SdkLogger.debug("rtc.engine.created")
                engine = it
            }

        // The attempt returned here is what runWithinTimeout and awaitAttemptResult operate on,
        // and what the engine handlers carry.
        val attempt = stateHolder.startAttempt(isRecovery, connectGen)
        // Reset per-connect telemetry state.
        joinRecorder.connectGeneration.set(connectGen)
        joinRecorder.durationBase.set(SafeCalls.monotonicTimeOrZero(joinRecorder.recorder))
        joinRecorder.flags.set(0)
        joinRecorder.lastTravelId.set(null)
        mediaRecorder.connectGeneration.set(connectGen)
        mediaRecorder.firstReported.set(false)
        mediaRecorder.completionReported.set(false)
        // adventureEntryMode becomes setupEngine's enableStats, which sets statsActive.
        val joined = stateHolder.runWithinTimeout(attempt, timeout) { setupEngine(eng, config, attempt, adventureEntryMode) }
        // The setup did not finish within timeout. This is reported as SDKError 105002, separate
        // from the first-frame timeout below.
        if (!joined) {
            joinRecorder.recordStage(EventStage.Connect, status = null, errorMessage = null)
            StageTelemetry.emitWithElapsed(
                recorder = joinRecorder,
                success = false,
                stage = EventStage.Connect,
            )
            SdkLogger.error("rtc.join.timeout") {
                "timeoutMs=$timeout, channelId=${SdkLogger.maskSecret(config.channelId)}"
            }
            throw SDKError(105002)
        }

        // Wait for the first video frame.
        SdkLogger.log(LogLevel.DEBUG, "rtc.firstFrame.awaiting") {
            "recovery=$isRecovery, mediaDeadline=${if (isRecovery) "none" else "${timeout}ms"}"
        }
        // Uses the same timeout budget as the join itself. For example, with 10000 ms the call
        // can wait up to about 10 s for setup and then another 10 s here.
        val completed = stateHolder.awaitAttemptResult(attempt, timeout)
        // A first-frame timeout emits the Connect failure and then a fatal MediaTimeout stage
        // failure with code 105003 before throwing.
        if (!completed) {
            StageTelemetry.emitWithElapsed(
                recorder = joinRecorder,
                success = false,
                stage = EventStage.Connect,
            )
            joinRecorder.reportStageFailure(
                stage = EventStage.Connect,
                errorCode = 105003,
                disconnectReason = DisconnectReason.MediaTimeout,
                fatal = true,
            )
            SdkLogger.error("rtc.firstFrame.timeout") {
                "timeoutMs=$timeout, channelId=${SdkLogger.maskSecret(config.channelId)}"
            }
            throw SDKError(105003)
        }

        // Success is emitted only after both the join and the first-frame wait completed.
        StageTelemetry.emitWithElapsed(
            recorder = joinRecorder,
            success = true,
            stage = EventStage.Connect,
        )
        SdkLogger.log(LogLevel.INFO, "rtc.connect.ready") {
            "channelId=${SdkLogger.maskSecret(config.channelId)}, userId=${SdkLogger.maskSecret(config.userId)}"
        }
    }

    /** Build engine config and join the channel with auth info derived from the config. */
    fun setupEngine(
        eng: AliRtcEngine,
        config: RtcConfig,
        attempt: RtcAttempt,
        enableStats: Boolean,
    ) {
        // Must run before statsActive is assigned, because engineSetup resets statsActive to
        // false.
        engineSetup(eng, attempt)

        statsActive = enableStats

        // Enable data channel
        eng.setParameter("{\"data\":{\"enablePubDataChannel\":true,\"enableSubDataChannel\":true}}")

        // Enable SDK quality stats
        eng.enableStatsReport(true)

        // Audio volume indication (enable/disable based on log level)
        if (SdkLogger.shouldLog(LogLevel.INFO)) {
            eng.registerAudioVolumeObserver(volumeObserver)
            eng.enableAudioVolumeIndication(1000, 3, 1)
        }

        // Subscribe all and default to no local video
        eng.setDefaultSubscribeAllRemoteAudioStreams(true)
        eng.setDefaultSubscribeAllRemoteVideoStreams(true)
        eng.enableLocalVideo(false)
        eng.publishLocalVideoStream(false)

        // The audio publish result is only recorded as a stage flag; a failure here does not stop
        // the join.
        val localAudioPublishRet = eng.publishLocalAudioStream(true)
        joinRecorder.updateStageFlag(EventStage.PublishAudio, localAudioPublishRet)

        // Build auth info from the config
        val authInfo = AliRtcAuthInfo().apply {
            appId = config.appId
            channelId = config.channelId
            userId = config.userId
            nonce = config.nonce
            timestamp = config.timestamp
            token = config.token
            role = config.role
        }

        // The display name falls back to userId when username is null.
        val joinRet = eng.joinChannel(authInfo, config.username ?: config.userId)
        joinRecorder.recordStage(
            EventStage.JoinChannel,
            joinRet,
            errorMessage = null,
        )
        // A nonzero join result emits the Connect failure and throws SDKError 105001 carrying that
        // code.
        if (joinRet != 0) {
            StageTelemetry.emitWithElapsed(
                recorder = joinRecorder,
                success = false,
                stage = EventStage.Connect,
            )
            SdkLogger.error("rtc.join.call.failed") { "ret=$joinRet, channelId=${SdkLogger.maskSecret(config.channelId)}" }
            throw SDKError(105001, joinRet)
        }
    }

    /**
     * Send a custom data channel message.
     */
    fun sendData(json: String) {
        val eng = engine
        // Both a live engine and an enabled data channel are required; either missing throws
        // SDKError 105004 without a code.
        if (eng == null || !dataChannelEnabled) {
            throw SDKError(105004)
        }

        val msg = AliRtcDataChannelMsg()
        msg.type = AliRtcDataMsgType.AliEngineDataMsgCustom
        // Stamped with wall-clock time, not the monotonic clock used for telemetry.
        msg.networkTime = System.currentTimeMillis()
        msg.progress = 0
        // Sent as UTF-8 bytes; the log lines re-encode the string only to count those bytes.
        msg.data = json.toByteArray(Charsets.UTF_8)

        val ret = eng.sendDataChannelMsg(msg)
        if (ret == 0) {
            if (statsActive) mediaRecorder.reportCompletion()
            SdkLogger.verbose("rtc.dataChannel.sent") { "bytes=${json.toByteArray(Charsets.UTF_8).size}" }
        } else {
            val bytes = json.toByteArray(Charsets.UTF_8).size
            SdkLogger.error("rtc.dataChannel.failed") { "ret=$ret, bytes=$bytes" }
            // An engine refusal throws SDKError 105004 carrying the return code.
            throw SDKError(105004, ret)
        }
    }

    fun dispatch(attempt: RtcAttempt, stage: ConnectionStage) {
        // onStreamReady is read at call time, so a callback replaced later does not affect an
        // already posted dispatch.
        val callback = onStreamReady
        // On the main thread the callback runs inline, so the order of events stays unchanged;
        // from other threads it is posted.
        if (Looper.myLooper() == handler.looper) {
            invokeIfCurrent(attempt, callback, stage)
        } else {
            handler.post { invokeIfCurrent(attempt, callback, stage) }
        }
    }

    fun stopRemoteStream(attempt: RtcAttempt, detail: String, reason: DisconnectReason) {
        val callback = onStreamStopped
        // Always posted, even from the main thread, so the once check below runs on the main
        // thread.
        handler.post {
            // attempt.stopReported acts as a once flag. It is read and set on the main thread, so only
            // the first stop per current attempt is reported.
            if (!stateHolder.isCurrent(attempt) || attempt.stopReported) return@post
            attempt.stopReported = true
            SdkLogger.log(LogLevel.INFO, "rtc.remoteStream.stopped") { "reason=$detail" }
            mediaRecorder.reportReason(reason)
            callback?.invoke(attempt.rtcGeneration)
        }
    }
}
