/*
 * Groups the ids of one start attempt with its ticket value.
 */
package telemetry

internal class TelemetryStartAttemptContext(
    val initializationId: String,
    val travelLifecycleId: String,
    val startAttemptId: String,
    val ticket: String
) {
    /**
     * String form shows every id but masks the ticket.
     */
    override fun toString(): String =
        "TelemetryStartAttemptContext(initializationId=$initializationId," +
            "travelLifecycleId=$travelLifecycleId,startAttemptId=$startAttemptId,ticket=<private>)"
}
