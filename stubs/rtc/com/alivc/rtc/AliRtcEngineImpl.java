// Stand-in for the vendor RTC engine (com.alivc.rtc); a real app brings the vendor SDK instead.
// The engine drives a device and a renderer, so this stand-in is a plain one: it decodes and draws
// nothing. It keeps the joined channel's state, plays the channel's remote publisher after a join
// and keeps the data-channel messages it accepts, so a caller can read them back.
package com.alivc.rtc;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AliRtcEngineImpl extends AliRtcEngine {
    private final Context context;
    private AliRtcEngineEventListener listener;
    private AliRtcEngineNotify notify;
    private AliRtcAudioVolumeObserver volumeObserver;
    private final List<String> parameters = new ArrayList<>();
    private final Map<String, View> remoteViews = new HashMap<>();
    private final List<AliRtcDataChannelMsg> sentMessages = new ArrayList<>();
    private boolean destroyed;
    private boolean statsEnabled;
    private int volumeIntervalMs;
    private boolean subscribeAudio = true;
    private boolean subscribeVideo = true;
    private boolean localVideo = true;
    private boolean publishVideo;
    private boolean publishAudio;
    private String channelId;
    private String userId;
    private String remoteUserId;
    private boolean remoteVideoSubscribed;

    AliRtcEngineImpl(Context context) {
        this.context = context;
    }

    /** True while a channel is joined. */
    public synchronized boolean isJoined() {
        return channelId != null;
    }

    /** The view bound to a remote user's video, or null. */
    public synchronized View getRemoteView(String userId) {
        return remoteViews.get(userId);
    }

    /** The data-channel messages accepted so far, oldest first. */
    public synchronized List<AliRtcDataChannelMsg> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    @Override
    public synchronized void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setRtcEngineNotify(AliRtcEngineNotify notify) {
        this.notify = notify;
    }

    @Override
    public synchronized int setParameter(String parameter) {
        if (destroyed) return ERR_INVALID_STATE;
        if (parameter == null || parameter.trim().isEmpty()) return ERR_INVALID_ARGUMENT;
        parameters.add(parameter);
        return OK;
    }

    @Override
    public synchronized int enableStatsReport(boolean enable) {
        if (destroyed) return ERR_INVALID_STATE;
        // Only the flag is stored here, and this stub never reports any stats, while the vendor
        // engine delivers periodic call statistics through its callbacks once stats reporting is
        // enabled.
        statsEnabled = enable;
        return OK;
    }

    @Override
    public synchronized int registerAudioVolumeObserver(AliRtcAudioVolumeObserver observer) {
        if (destroyed) return ERR_INVALID_STATE;
        if (observer == null) return ERR_INVALID_ARGUMENT;
        volumeObserver = observer;
        return OK;
    }

    @Override
    public synchronized int unRegisterAudioVolumeObserver() {
        if (destroyed) return ERR_INVALID_STATE;
        volumeObserver = null;
        return OK;
    }

    @Override
    public synchronized int enableAudioVolumeIndication(int intervalMs, int smooth, int reportVad) {
        if (destroyed) return ERR_INVALID_STATE;
        if (intervalMs < 0 || smooth < 0) return ERR_INVALID_ARGUMENT;
        // smooth and reportVad are ignored, and the only volume this stub ever reports is a single
        // 0 for the remote publisher right after a join, while the vendor engine keeps reporting
        // measured volumes every intervalMs.
        volumeIntervalMs = intervalMs;
        return OK;
    }

    @Override
    public synchronized int setDefaultSubscribeAllRemoteAudioStreams(boolean subscribe) {
        if (destroyed) return ERR_INVALID_STATE;
        subscribeAudio = subscribe;
        return OK;
    }

    @Override
    public synchronized int setDefaultSubscribeAllRemoteVideoStreams(boolean subscribe) {
        if (destroyed) return ERR_INVALID_STATE;
        subscribeVideo = subscribe;
        return OK;
    }

    @Override
    public synchronized int enableLocalVideo(boolean enable) {
        if (destroyed) return ERR_INVALID_STATE;
        localVideo = enable;
        return OK;
    }

    @Override
    public synchronized int publishLocalVideoStream(boolean publish) {
        if (destroyed) return ERR_INVALID_STATE;
        publishVideo = publish;
        return OK;
    }

    @Override
    public synchronized int publishLocalAudioStream(boolean publish) {
        if (destroyed) return ERR_INVALID_STATE;
        publishAudio = publish;
        return OK;
    }

    @Override
    public synchronized int stopPreview() {
        // Nothing is stopped because this stub keeps no camera preview; it only refuses after
        // destroy, while the vendor engine stops the local preview here.
        return destroyed ? ERR_INVALID_STATE : OK;
    }

    /**
     * A call that is accepted answers 0 and reports the outcome through the join result: the auth
     * info needs a non-blank appId, channelId, userId and token. After a join the channel's remote
     * publisher comes online, its video track becomes available and, when remote video is
     * subscribed, its first frame arrives.
     */
    @Override
    public int joinChannel(AliRtcAuthInfo authInfo, String userName) {
        AliRtcEngineEventListener joinListener;
        int result;
        synchronized (this) {
            if (destroyed || channelId != null) return ERR_INVALID_STATE;
            if (authInfo == null) return ERR_INVALID_ARGUMENT;
            joinListener = listener;
            // The fields are only checked for being non-blank, so any token is accepted, while the
            // vendor service rejects a join whose token was not made with the app's key for this
            // channel, user, nonce and timestamp.
            if (isBlank(authInfo.appId) || isBlank(authInfo.channelId)
                    || isBlank(authInfo.userId) || isBlank(authInfo.token)) {
                result = ERR_AUTH_INVALID;
            } else {
                result = OK;
                channelId = authInfo.channelId;
                userId = authInfo.userId;
                remoteUserId = "publisher-" + authInfo.channelId;
                remoteVideoSubscribed = subscribeVideo;
            }
        }
        if (joinListener != null) {
            joinListener.onJoinResult(result, authInfo.channelId, authInfo.userId);
        }
        if (result == OK) {
            playRemotePublisher();
        }
        return OK;
    }

    private void playRemotePublisher() {
        AliRtcEngineNotify remoteNotify;
        AliRtcAudioVolumeObserver observer;
        String remote;
        boolean video;
        synchronized (this) {
            remoteNotify = notify;
            observer = volumeIntervalMs > 0 && subscribeAudio ? volumeObserver : null;
            remote = remoteUserId;
            video = remoteVideoSubscribed;
        }
        if (remoteNotify != null) {
            remoteNotify.onRemoteUserOnline(remote);
            remoteNotify.onRemoteVideoTrackAvailable(remote, AliRtcVideoTrack.AliRtcVideoTrackCamera);
            if (video) {
                remoteNotify.onFirstRemoteVideoFrame(remote, AliRtcVideoTrack.AliRtcVideoTrackCamera);
            }
        }
        if (observer != null) {
            observer.onAudioVolume(remote, 0);
        }
    }

    @Override
    public int leaveChannel() {
        AliRtcEngineEventListener leaveListener;
        synchronized (this) {
            if (destroyed) return ERR_INVALID_STATE;
            leaveListener = listener;
            channelId = null;
            userId = null;
            remoteUserId = null;
            remoteVideoSubscribed = false;
            remoteViews.clear();
        }
        if (leaveListener != null) {
            leaveListener.onLeaveResult(OK);
        }
        return OK;
    }

    @Override
    public void destroy() {
        synchronized (this) {
            destroyed = true;
            channelId = null;
            userId = null;
            remoteUserId = null;
            listener = null;
            notify = null;
            volumeObserver = null;
            remoteViews.clear();
        }
        clearInstance(this);
    }

    @Override
    public synchronized int setRemoteViewConfig(AliRtcVideoCanvas canvas, String userId, AliRtcVideoTrack track) {
        if (destroyed) return ERR_INVALID_STATE;
        if (canvas == null || canvas.view == null || isBlank(userId) || track == null) return ERR_INVALID_ARGUMENT;
        remoteViews.put(userId, canvas.view);
        return OK;
    }

    @Override
    public int subscribeRemoteMediaStream(String userId, AliRtcVideoTrack track, boolean subscribeVideo, boolean subscribeAudio) {
        AliRtcEngineNotify remoteNotify = null;
        synchronized (this) {
            if (destroyed || channelId == null) return ERR_INVALID_STATE;
            if (isBlank(userId) || track == null) return ERR_INVALID_ARGUMENT;
            if (!userId.equals(remoteUserId)) return ERR_INVALID_ARGUMENT;
            if (subscribeVideo && !remoteVideoSubscribed) {
                remoteNotify = notify;
            }
            remoteVideoSubscribed = subscribeVideo;
        }
        if (remoteNotify != null) {
            remoteNotify.onFirstRemoteVideoFrame(userId, track);
        }
        return OK;
    }

    /** Accepted only while joined; the message is kept as sent. */
    @Override
    public synchronized int sendDataChannelMsg(AliRtcDataChannelMsg msg) {
        if (destroyed || channelId == null) return ERR_INVALID_STATE;
        if (msg == null || msg.type == null || msg.data == null) return ERR_INVALID_ARGUMENT;
        AliRtcDataChannelMsg copy = new AliRtcDataChannelMsg();
        copy.type = msg.type;
        copy.networkTime = msg.networkTime;
        copy.progress = msg.progress;
        copy.data = msg.data.clone();
        sentMessages.add(copy);
        return OK;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
