/*
 * Holds the main dispatcher, a monotonic clock and a telemetry recorder. The primary constructor
 * lets other values be supplied in their place.
 */
package app.travel

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import telemetry.TelemetryRecorder

internal data class RuntimeExecution(
    val mainDispatcher: MainCoroutineDispatcher,
    val monotonicNowMs: () -> Long,
    val diagnosticRecorder: TelemetryRecorder,
) {
    /**
     * Immediate dispatch runs at once when already on the main thread. elapsedRealtime counts from
     * boot, including sleep, and ignores changes to the wall clock.
     */
    constructor(recorder: TelemetryRecorder) : this(
        mainDispatcher = Dispatchers.Main.immediate,
        monotonicNowMs = SystemClock::elapsedRealtime,
        diagnosticRecorder = recorder,
    )
}
