package app.travel

/** Calls [TravelClient.ensureNotClosed], then runs the block. */
internal class EnsureNotClosedThenRunTask<T>(
    private val client: TravelClient,
    private val block: suspend () -> T,
) {
    suspend fun run(): T {
        // block runs only after this check returns normally.
        client.ensureNotClosed()
        return block()
    }
}
