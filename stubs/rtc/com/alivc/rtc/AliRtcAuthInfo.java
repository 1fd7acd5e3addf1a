// Stand-in for the vendor RTC engine (com.alivc.rtc); a real app brings the vendor SDK instead.
// The engine drives a device and a renderer, so this stand-in is a plain one.
package com.alivc.rtc;

/** Credentials of one channel join. */
public class AliRtcAuthInfo {
    public String appId;
    public String channelId;
    public String userId;
    public String nonce;
    public String token;
    public String role;
    public long timestamp;
}
