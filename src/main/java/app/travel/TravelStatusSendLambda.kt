/*
 * Fetches a travel's status. It reports the stream tracker's current state name and timestamp
 * along with the travel id and the optional user agent, and returns the decoded wire data.
 */
package app.travel

import wire.TravelStatusWireData

internal class TravelStatusSendLambda(
    private val owner: TravelClient,
    private val travelId: String,
) {
    suspend operator fun invoke(): TravelStatusWireData {
        val client = owner.apiClient
        val streamStatus = owner.streamStatusTracker
        val clientStreamStatus = streamStatus.state.name
        val clientStreamStatusTimeMs = streamStatus.timestamp
        // linkedMapOf keeps insertion order, so the fields reach getTravelStatus in the order they
        // were added.
        val fieldOrder = linkedMapOf<String, String>()
        fieldOrder["encryptedTravelId"] = travelId
        fieldOrder["clientStreamStatus"] = clientStreamStatus
        fieldOrder["clientStreamStatusTimeMs"] = clientStreamStatusTimeMs.toString()
        val userAgent = client.userAgent
        // When the user agent is null, the key is left out entirely instead of being sent empty.
        if (userAgent != null) {
            fieldOrder["userAgent"] = userAgent
        }
        return client.getTravelStatus(fieldOrder, TravelStatusWireData.serializer())
    }
}
