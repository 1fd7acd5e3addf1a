package telemetry

/**
 * Stages of a connect. The order matters: StageTelemetry keeps success bits for the stages at
 * ordinals 7 (PublishAudio) and 8 (JoinChannel).
 */
enum class EventStage {
    Prepare, Connect, RemoteView, FirstFrame, Ready, Recording, COMPLETE, PublishAudio, JoinChannel;

    val value: String get() = name
}
