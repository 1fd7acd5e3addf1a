/*
 * Links a travelId to its initialization and lifecycle ids.
 */
package telemetry

internal data class TelemetryTravelIdBinding(
    val initializationId: String,
    val travelLifecycleId: String,
    val travelId: String
) {
    /**
     * toString hides the travelId behind a fixed placeholder.
     */
    override fun toString(): String =
        "TelemetryTravelIdBinding(initializationId=$initializationId," +
            "travelLifecycleId=$travelLifecycleId,travelId=<session>)"
}
