package app.travel

/** Runs [TravelClient.pause] and returns its result. */
internal class PauseOperationTask(
    private val client: TravelClient,
) {
    /**
     * The result and any exception from pause pass through unchanged.
     */
    suspend fun run() = client.pause()
}
