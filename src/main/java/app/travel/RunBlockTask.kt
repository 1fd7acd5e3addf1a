package app.travel

/** Runs a caller-supplied suspend block. */
internal class RunBlockTask<T>(
    private val block: suspend () -> T,
) {
    /**
     * Exceptions from block, including cancellation, propagate to the caller unchanged.
     */
    suspend fun run(): T = block()
}
