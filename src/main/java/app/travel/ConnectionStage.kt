package app.travel

/**
 * Stage of the RTC connection that RtcSessionManager reports through onStreamReady.
 */
enum class ConnectionStage {
    IDLE,
    Configured,
    Joined,
    FirstFrame,
}
