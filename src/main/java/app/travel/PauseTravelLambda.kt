/*
 * Pauses the given travel: it sends the travel's encrypted id and the API client's user agent to
 * the pause endpoint, then turns the wire response into TravelStateData.
 */
package app.travel

import cn.zalterio.opensdk.TravelStateData
import wire.TravelIdRequest
import wire.TravelStateWireData

internal class PauseTravelLambda(
    private val service: TravelClient,
    private val travel: ActiveTravel,
) {
    /**
     * This suspends until apiClient.call returns. Whatever call throws is not caught here.
     */
    suspend fun invoke(): TravelStateData {
        val apiClient = service.apiClient
        val encryptedTravelId = travel.encryptedTravelId
        val response = apiClient.call(
            operation = "pauseTravel",
            path = "travels/pause",
            body = TravelIdRequest(
                encryptedTravelId = encryptedTravelId,
                userAgent = apiClient.userAgent
            ),
            requestSerializer = TravelIdRequest.serializer(),
            responseSerializer = TravelStateWireData.serializer()
        )
        // The id comes from the response, not the request.
        return TravelStateData(
            encryptedTravelId = response.encryptedTravelId,
            status = ValueMapper.parseTravelStatus(response.status)
        )
    }
}
