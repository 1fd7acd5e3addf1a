package telemetry

import android.content.Context
import cn.zalterio.opensdk.SDKConfig
import kotlin.jvm.Volatile

/**
 * Process-wide seam for the replaceable telemetry runtime.
 *
 * Falls back to the no-op recorder when no factory is set or when creating the recorder fails.
 */
internal object TelemetryBootstrap {
    @Volatile
    var factory: TelemetrySinkFactory? =
        { context, config ->
            telemetry2.Telemetry.initialize(context, config)
        }

    fun createRecorder(
        context: Context,
        config: SDKConfig,
        options: InternalTelemetryOptions
    ): EventLogger {
        // Disabled telemetry records nothing; an override sink replaces the factory's.
        if (!options.enabled) return NoOpTelemetryRecorder
        options.sinkOverride?.let { return it }
        // A null factory, a throwing factory or a null result all yield the no-op recorder; only
        // the application context is passed on.
        return runCatching {
            factory?.invoke(context.applicationContext, config)
        }.getOrNull() ?: NoOpTelemetryRecorder
    }
}
