// Stand-in for the vendor RTC engine (com.alivc.rtc); a real app brings the vendor SDK instead.
// The engine drives a device and a renderer, so this stand-in is a plain one.
package com.alivc.rtc;

/** Remote-user callbacks, fired on the thread that made the engine call. */
public abstract class AliRtcEngineNotify {
    public void onRemoteUserOnline(String userId) {
    }

    public void onRemoteUserOffline(String userId) {
    }

    public void onRemoteVideoTrackAvailable(String userId, AliRtcEngine.AliRtcVideoTrack track) {
    }

    public void onFirstRemoteVideoFrame(String userId, AliRtcEngine.AliRtcVideoTrack track) {
    }
}
