package app.travel;

import android.content.Context;

import cn.zalterio.opensdk.SDKConfig;

import org.jetbrains.annotations.Nullable;

import telemetry.TelemetryRecorder;

/**
 * Creates a {@link TravelClient} from a context, an SDK config and a telemetry recorder.
 */
public interface SessionFactory {

    /**
     * The recorder may be null, so implementations must not assume telemetry is present.
     */
    TravelClient create(
            Context context,
            SDKConfig config,
            @Nullable TelemetryRecorder recorder
    );
}
