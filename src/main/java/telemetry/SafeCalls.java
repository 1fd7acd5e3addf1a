package telemetry;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

/**
 * Invokes the recorder's monotonic-clock function and swallows any
 * exception, returning `0` on failure.
 */
public abstract class SafeCalls {

    /**
     * Same fallback as SdkUtils.buildRecord. Any Throwable from the clock, Errors included, yields
     * 0, so callers cannot tell a failure from a real zero.
     */
    public static final long runOrZero(TelemetryRecorder recorder) {
        Function0<Long> monotonicClock = recorder.monotonicClock;
        Object value;
        try {
            Result.Companion companion = Result.Companion;
            value = Result.constructor_impl(monotonicClock.invoke());
        } catch (Throwable t) {
            Result.Companion companion = Result.Companion;
            value = Result.constructor_impl(ResultKt.createFailure(t));
        }
        Long zero = 0L;
        if (Result.isFailure_impl(value)) {
            value = zero;
        }
        return ((Number) value).longValue();
    }
}
