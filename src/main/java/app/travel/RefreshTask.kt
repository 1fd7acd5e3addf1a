package app.travel

import kotlinx.coroutines.sync.withLock

/**
 * Under the session lock, fetches the feature gate when it is missing, when forced,
 * or when the bound epoch differs and at least a minute has passed since the last fetch.
 */
internal class RefreshTask(
    private val client: TravelClient,
    private val force: Boolean,
) {
    suspend fun run() {
        try {
            client.sessionMutex.withLock {
                val gateMissing = client.featureGate == null
                val accountChanged = client.boundEpoch != null && client.boundEpoch != client.tokenEpoch
                // After an account change, refetch only once 60 000 ms have passed since the last
                // fetch started.
                val currentWindowOpen = accountChanged && client.clock() - client.fetchStartedAt >= 60_000L
                if (gateMissing || force || currentWindowOpen) {
                    client.fetchFeatureGateOnce()
                }
            }
        } finally {
            // Cleared even on failure or cancellation, so later refreshes are not blocked.
            client.refreshInFlight.set(false)
        }
    }
}
