package app.travel

/**
 * Calls [TravelClient.armNoStreamTimer] for one travel id and returns its result.
 */
internal class ArmNoStreamTimerTask(
    private val client: TravelClient,
    private val travelId: String,
    private val timeoutSec: Int?,
) {
    /**
     * A null timeoutSec is passed through unchanged.
     */
    suspend fun run() = client.armNoStreamTimer(travelId, timeoutSec)
}
