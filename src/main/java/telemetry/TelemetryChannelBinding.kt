package telemetry

/**
 * Binds a telemetry channel to an initialization and a travel lifecycle.
 *
 * Behavior summary:
 * - Carries the channelId together with the initialization and lifecycle IDs.
 * - Keeps the channel identity out of [toString].
 */
internal class TelemetryChannelBinding(
    val initializationId: String,
    val travelLifecycleId: String,
    private val channelId: String
) {
    /**
     * This is the only way to read channelId. It is a plain class, so no generated toString
     * exposes it.
     */
    val privateChannelId: String get() = channelId

    /**
     * Keep channelId out of this string, because logs may print bindings.
     */
    override fun toString(): String {
        return "TelemetryChannelBinding(initializationId=$initializationId," +
            "travelLifecycleId=$travelLifecycleId,channel=<private>)"
    }
}
