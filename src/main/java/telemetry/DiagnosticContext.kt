/*
 * Immutable value grouping the initialization, lifecycle and attempt IDs, source initialize data,
 * channel flag and mode attached to diagnostic events.
 */
package telemetry

import cn.zalterio.opensdk.ModeValue

internal data class DiagnosticContext(
    val initializationId: String,
    val travelLifecycleId: String? = null,
    val startAttemptId: String? = null,
    val sourceInitializeEventId: String?,
    val sourceInitializeTimestampMs: Long?,
    val channelBound: Boolean = false,
    val mode: ModeValue? = null
)
