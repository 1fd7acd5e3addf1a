/*
 * Telemetry helpers: startReporter builds an EventReporter stamped with a fresh id and a monotonic
 * time from the recorder, and mapErrorType turns an SDK error code into a DisconnectReason.
 */
package telemetry;

import cn.zalterio.opensdk.SDKError;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public abstract class SdkUtils {
    @NotNull
    public static final EventReporter startReporter(@NotNull final TelemetryRecorder recorder, @NotNull final EventName event) {
        long monotonicMs;
        final String correlationId = recorder.generateId();
        final Function0<Long> monotonicClock = recorder.monotonicClock;
        // Any Throwable from the clock, Errors included, falls back to 0, so a failed read looks
        // the same as a real zero timestamp.
        try {
            monotonicMs = monotonicClock.invoke();
        }
        catch (final Throwable t) {
            monotonicMs = 0L;
        }
        return new EventReporter(recorder, event, correlationId, monotonicMs);
    }
    
    @NotNull
    public static final DisconnectReason mapErrorType(@NotNull final SDKError error) {
        // Any code not listed maps to UNKNOWN; 103001 through 103004 and 108001 all give
        // SERVER_ERROR.
        switch (error.getCode()) {
            case 105004: {
                return DisconnectReason.NETWORK_ERROR;
            }
            case 103004:
            case 103001:
            case 103002:
            case 103003: {
                return DisconnectReason.SERVER_ERROR;
            }
            case 101001:
            case 101002: {
                return DisconnectReason.AUTH_FAILED;
            }
            case 106002: {
                return DisconnectReason.RTC_TIMEOUT;
            }
            // Stream codes are 105002, 105003, 105005 and 105006, while 105001 and 105004 map to
            // other reasons.
            case 105003:
            case 105005:
            case 105006:
            case 105002: {
                return DisconnectReason.STREAM_ERROR;
            }
            case 108001: {
                return DisconnectReason.SERVER_ERROR;
            }
            case 105001: {
                return DisconnectReason.DEVICE_ERROR;
            }
            case 106001: {
                return DisconnectReason.RTC_ERROR;
            }
            default: {
                return DisconnectReason.UNKNOWN;
            }
        }
    }
}
