package app.travel;

/**
 * Connection stage together with the time it was recorded.
 */
public final class StateHolder {
    /**
     * Starts as IDLE. Volatile, so other threads read the latest stage.
     */
    public volatile ConnectionStage state = ConnectionStage.IDLE;
    /** Epoch millis; starts at the creation time. */
    public volatile long timestamp = System.currentTimeMillis();
}
