// Stand-in for the vendor RTC engine (com.alivc.rtc); a real app brings the vendor SDK instead.
// The engine drives a device and a renderer, so this stand-in is a plain one.
package com.alivc.rtc;

/** Channel-level callbacks, fired on the thread that made the engine call. */
public abstract class AliRtcEngineEventListener {
    /** result 0: joined; otherwise a negative error code. */
    public void onJoinResult(int result, String channelId, String userId) {
    }

    /** result 0: left. */
    public void onLeaveResult(int result) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionRecovered() {
    }
}
