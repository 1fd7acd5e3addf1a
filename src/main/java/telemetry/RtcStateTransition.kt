/*
 * Holds from and to state names; either may be null.
 */
package telemetry

internal data class RtcStateTransition(
    val from: String?,
    val to: String?
)
