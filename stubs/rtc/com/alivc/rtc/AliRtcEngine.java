// Stand-in for the vendor RTC engine (com.alivc.rtc); a real app brings the vendor SDK instead.
// The engine drives a device and a renderer, so this stand-in is a plain one.
package com.alivc.rtc;

import android.content.Context;
import android.view.View;

/** The engine surface the SDK calls. Calls answer 0 on success and a negative code on error. */
public abstract class AliRtcEngine {
    public static final int OK = 0;
    public static final int ERR_INVALID_ARGUMENT = -1;
    public static final int ERR_INVALID_STATE = -2;
    public static final int ERR_AUTH_INVALID = -3;

    private static AliRtcEngineImpl instance;

    /** The same engine until it is destroyed; a fresh one after that. */
    public static synchronized AliRtcEngineImpl getInstance(Context context) {
        if (instance == null) {
            instance = new AliRtcEngineImpl(context);
        }
        return instance;
    }

    static synchronized void clearInstance(AliRtcEngineImpl engine) {
        if (instance == engine) {
            instance = null;
        }
    }

    public abstract void setRtcEngineEventListener(AliRtcEngineEventListener listener);

    public abstract void setRtcEngineNotify(AliRtcEngineNotify notify);

    public abstract int setParameter(String parameter);

    public abstract int enableStatsReport(boolean enable);

    public abstract int registerAudioVolumeObserver(AliRtcAudioVolumeObserver observer);

    public abstract int unRegisterAudioVolumeObserver();

    public abstract int enableAudioVolumeIndication(int intervalMs, int smooth, int reportVad);

    public abstract int setDefaultSubscribeAllRemoteAudioStreams(boolean subscribe);

    public abstract int setDefaultSubscribeAllRemoteVideoStreams(boolean subscribe);

    public abstract int enableLocalVideo(boolean enable);

    public abstract int publishLocalVideoStream(boolean publish);

    public abstract int publishLocalAudioStream(boolean publish);

    public abstract int stopPreview();

    public abstract int joinChannel(AliRtcAuthInfo authInfo, String userName);

    public abstract int leaveChannel();

    public abstract void destroy();

    public abstract int setRemoteViewConfig(AliRtcVideoCanvas canvas, String userId, AliRtcVideoTrack track);

    public abstract int subscribeRemoteMediaStream(String userId, AliRtcVideoTrack track, boolean subscribeVideo, boolean subscribeAudio);

    public abstract int sendDataChannelMsg(AliRtcDataChannelMsg msg);

    /** Where and how a remote video is drawn. */
    public static class AliRtcVideoCanvas {
        public View view;
        public AliRtcRenderMode renderMode;
    }

    public enum AliRtcRenderMode {
        AliRtcRenderModeAuto,
        AliRtcRenderModeClip,
    }

    public enum AliRtcVideoTrack {
        AliRtcVideoTrackNo,
        AliRtcVideoTrackCamera,
    }

    public static class AliRtcDataChannelMsg {
        public AliRtcDataMsgType type;
        public long networkTime;
        public int progress;
        public byte[] data;
    }

    public enum AliRtcDataMsgType {
        AliEngineDataMsgCustom,
    }

    /** Volume reports, fired on the thread that made the engine call. */
    public interface AliRtcAudioVolumeObserver {
        void onAudioVolume(String userId, int volume);
    }
}
