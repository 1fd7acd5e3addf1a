package app.travel

import cn.zalterio.opensdk.SDKError
import kotlinx.coroutines.delay

/**
 * Waits for the configured callback timeout, then reports error 105002 if the
 * travel is still active, not ending, and has no pending start.
 */
internal class CallbackTimeoutTask(
    private val client: TravelClient,
    private val travelId: String,
) {
    suspend fun run() {
        // Client state is read only after the delay, so changes made during the wait decide the
        // outcome.
        delay(client.config.callbackTimeoutMs)
        val activeTravel = client.activeTravel
        if (!client.ending && activeTravel?.encryptedTravelId == travelId && client.pendingStart == null) {
            client.onFatal(SDKError(105002))
        }
    }
}
