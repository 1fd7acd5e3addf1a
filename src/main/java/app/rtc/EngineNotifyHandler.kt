/*
 * Passes one RTC attempt's remote-user callbacks to RtcSessionManager: it records which remote
 * user and video track to show, asks the manager to bind the remote view, stops the remote stream
 * when that user leaves and signals the first video frame.
 */
package app.rtc

import app.travel.ConnectionStage
import com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack
import com.alivc.rtc.AliRtcEngineNotify
import logging.ZalteRioLogger
import telemetry.DisconnectReason

/**
 * Remote-user callbacks of one attempt; events of an attempt that has been closed since are
 * dropped. Runs on the engine's callback thread.
 */
internal class EngineNotifyHandler(
    private val manager: RtcSessionManager,
    private val attempt: RtcAttempt,
) : AliRtcEngineNotify() {
    override fun onRemoteUserOnline(userId: String?) {
        if (attempt.closed || userId == null) return
        ZalteRioLogger.debug("rtc.remoteUser.online") { "userId=${ZalteRioLogger.maskSecret(userId)}" }
        manager.remoteUserId = userId
        manager.bindRemoteView()
    }

    override fun onRemoteUserOffline(userId: String?) {
        // An offline report for a user other than the recorded one is ignored; a null userId only
        // passes when no remote user is recorded.
        if (attempt.closed || userId != manager.remoteUserId) return
        ZalteRioLogger.info("rtc.remoteUser.offline") { "userId=${ZalteRioLogger.maskSecret(userId)}" }
        manager.remoteUserId = null
        manager.remoteVideoTrack = null
        manager.stopRemoteStream(attempt, "remoteOffline", DisconnectReason.General)
    }

    override fun onRemoteVideoTrackAvailable(userId: String?, track: AliRtcVideoTrack?) {
        if (attempt.closed || userId == null) return
        ZalteRioLogger.debug("rtc.remoteTrack.available") { "userId=${ZalteRioLogger.maskSecret(userId)}, track=$track" }
        manager.remoteUserId = userId
        // A null track and AliRtcVideoTrackNo are both stored as null.
        manager.remoteVideoTrack = track?.takeIf { it != AliRtcVideoTrack.AliRtcVideoTrackNo }
        manager.bindRemoteView()
    }

    /** Completes the attempt's media wait. */
    override fun onFirstRemoteVideoFrame(userId: String?, track: AliRtcVideoTrack?) {
        if (attempt.closed) return
        ZalteRioLogger.info("rtc.firstFrame") { "userId=${ZalteRioLogger.maskSecret(userId)}" }
        // A repeated first-frame call leaves the completed signal as it is but dispatches
        // FirstFrame again.
        attempt.firstFrameSignal.complete(Unit)
        manager.dispatch(attempt, ConnectionStage.FirstFrame)
    }
}
