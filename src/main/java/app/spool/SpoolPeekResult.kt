/*
 * Carries events handed out for upload plus the maintenance peek performed.
 */
package app.spool

import telemetry2.StoredTelemetryEvent

internal data class SpoolPeekResult(
    val events: List<StoredTelemetryEvent>,
    val maintenance: SpoolMaintenanceDelta,
)
