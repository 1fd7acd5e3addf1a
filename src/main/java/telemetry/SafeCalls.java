package telemetry;

import kotlin.jvm.functions.Function0;

/**
 * Invokes the recorder's monotonic-clock function and swallows any
 * exception, returning `0` on failure.
 */
public abstract class SafeCalls {

    /**
     * Same fallback as SdkUtils.startReporter. Any Throwable from the clock, Errors included, yields
     * 0, so callers cannot tell a failure from a real zero.
     */
    public static final long monotonicTimeOrZero(TelemetryRecorder recorder) {
        Function0<Long> monotonicClock = recorder.monotonicClock;
        long value;
        try {
            value = monotonicClock.invoke();
        } catch (Throwable t) {
            value = 0L;
        }
        return value;
    }
}
