/*
 * Resumes a stored travel by posting its encrypted id and the client's user agent to
 * travels/resume, then turns the returned raw status string into a typed status.
 */
package app.travel

import cn.zalterio.opensdk.TravelStateData
import wire.TravelIdRequest
import wire.TravelStateWireData

internal suspend fun resumeTravel(owner: TravelClient, travel: ActiveTravel): TravelStateData {
    val api = owner.apiClient
    val state: TravelStateWireData =
        api.post(
            "resumeTravel",
            "travels/resume",
            TravelIdRequest(travel.encryptedTravelId, api.userAgent),
            TravelIdRequest.serializer(),
            TravelStateWireData.serializer(),
        )
    return TravelStateData(state.encryptedTravelId, ValueMapper.parseTravelStatus(state.status))
}
