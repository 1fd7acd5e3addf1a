/*
 * Sends a rewindTravel request for the given travel and position, then maps the wire response into
 * RewindTravelData.
 */
package app.travel

import cn.zalterio.opensdk.RewindTravelData
import wire.RewindTravelRequest
import wire.RewindTravelWireData

internal class RewindTravelLambda(
    private val session: TravelClient,
    private val travelInfo: ActiveTravel,
    private val position: Double
) : suspend () -> RewindTravelData {
    override suspend operator fun invoke(): RewindTravelData {
        val apiClient = session.apiClient
        val encryptedTravelId = travelInfo.encryptedTravelId
        // The client's own user agent goes into the request body alongside the travel id and
        // position.
        val userAgent = apiClient.userAgent
        // The returned travel id and resume time come from the response, not from travelInfo.
        val wire = apiClient.request(
            operation = "rewindTravel",
            endpoint = "travels/rewind",
            body = RewindTravelRequest(encryptedTravelId, position, userAgent),
            encodeRequest = RewindTravelRequest.serializer(),
            decodeResponse = RewindTravelWireData.serializer()
        )
        // The status string goes through ValueMapper.parseTravelStatus.
        return RewindTravelData(
            encryptedTravelId = wire.encryptedTravelId,
            status = ValueMapper.parseTravelStatus(wire.status),
            resumedAtSec = wire.resumedAtSec
        )
    }
}
