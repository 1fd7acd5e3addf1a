/*
 * Reports an append's status, maintenance and whether the event reached disk.
 */
package app.spool

internal data class SpoolMutationResult(
    val status: MutationStatus,
    val maintenance: SpoolMaintenanceDelta = SpoolMaintenanceDelta(),
    val fallbackToMemory: Boolean = false,
    val inputEventPersisted: Boolean = false,
)
