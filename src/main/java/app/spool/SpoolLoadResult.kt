/*
 * Reports a load's outcome, recovered event count and limit maintenance.
 */
package app.spool

internal data class SpoolLoadResult(
    val status: LoadStatus,
    val recoveredEvents: Int,
    val maintenance: SpoolMaintenanceDelta = SpoolMaintenanceDelta(),
)
