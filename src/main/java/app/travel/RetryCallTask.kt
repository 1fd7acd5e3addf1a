package app.travel

/**
 * Calls [TravelClient.armNoStreamTimer] for one travel id and returns its result.
 */
internal class RetryCallTask(
    private val client: TravelClient,
    private val travelId: String,
    private val count: Int?,
) {
    /**
     * A null count is passed through unchanged.
     */
    suspend fun run() = client.armNoStreamTimer(travelId, count)
}
