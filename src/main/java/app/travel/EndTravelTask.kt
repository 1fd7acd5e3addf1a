/*
 * Posts a travels/end request for one travel id through the client's API client, sending its user
 * agent, and treats the call as best effort, so a failure is logged rather than thrown.
 */
package app.travel

import cn.zalterio.opensdk.LogLevel
import kotlinx.coroutines.CancellationException
import logging.ZalteRioLogger
import wire.EndTravelRequest
import wire.EndTravelResponse

/**
 * Sends a best-effort `travels/end` call and logs a warning if it fails.
 */
internal class EndTravelTask(
    private val client: TravelClient,
    private val travelId: String,
) {
    suspend fun run() {
        // runCatching also catches CancellationException, so the failure handler rethrows it to
        // keep coroutine cancellation working; every other error ends at the warning log.
        runCatching {
            client.apiClient.post(
                "endTravel",
                "travels/end",
                EndTravelRequest(travelId, null, client.apiClient.userAgent),
                EndTravelRequest.serializer(),
                EndTravelResponse.serializer(),
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            ZalteRioLogger.log(LogLevel.WARN, "travel.fatal.endFailed", error) {
                "travelId=$travelId, ${ZalteRioLogger.describeError(error)}"
            }
        }
    }
}
