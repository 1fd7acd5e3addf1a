package app.rtc

import android.os.SystemClock
import app.travel.ConnectionStage
import cn.zalterio.opensdk.SDKError
import com.alivc.rtc.AliRtcEngineEventListener
import logging.ZalteRioLogger
import telemetry.EventStage

/**
 * Channel callbacks of one attempt. Apart from the leave result, events of an attempt that has
 * been closed since are dropped. Runs on the engine's callback thread.
 */
internal class EngineEventHandler(
    private val manager: RtcSessionManager,
    private val attempt: RtcAttempt,
) : AliRtcEngineEventListener() {
    @Volatile
    private var lostAt: Long? = null

    override fun onJoinResult(result: Int, channelId: String?, userId: String?) {
        manager.joinRecorder.updateStageFlag(EventStage.JoinChannel, result)
        if (result != 0) {
            ZalteRioLogger.error("rtc.join.result.failed") { "ret=$result" }
            attempt.joinSignal.completeExceptionally(SDKError(105001, result))
            attempt.errorSignal.complete(Unit)
            return
        }
        ZalteRioLogger.info("rtc.join.result") { "channelId=${ZalteRioLogger.maskSecret(channelId)}" }
        if (attempt.closed) return
        // Opened before the join signal resumes the waiting connect.
        manager.dataChannelEnabled = true
        attempt.joinSignal.complete(Unit)
        manager.dispatch(attempt, ConnectionStage.Joined)
    }

    /** Not filtered by attempt: a leave issued for an earlier attempt still has to complete. */
    override fun onLeaveResult(result: Int) {
        ZalteRioLogger.debug("rtc.leave.result") { "ret=$result" }
        manager.onLeaveResult(result)
    }

    override fun onConnectionLost() {
        if (attempt.closed) return
        ZalteRioLogger.warn("rtc.connection.lost")
        lostAt = SystemClock.elapsedRealtime()
        manager.onConnectionLost?.invoke(attempt.rtcGeneration)
    }

    /** The second value is how long the connection was lost, in ms; null when no loss was seen. */
    override fun onConnectionRecovered() {
        if (attempt.closed) return
        val lostForMs = lostAt?.let { SystemClock.elapsedRealtime() - it }
        lostAt = null
        ZalteRioLogger.info("rtc.connection.recovered") { "lostForMs=$lostForMs" }
        manager.onRecovered?.invoke(attempt.rtcGeneration, lostForMs)
    }
}
