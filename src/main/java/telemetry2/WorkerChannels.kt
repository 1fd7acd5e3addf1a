package telemetry2

import kotlinx.coroutines.channels.Channel

/**
 * The pipeline's channels: the wake channel ends the worker when closed; the internal channel
 * carries the worker's own messages; critical and normal carry the records (capacities as in
 * [TelemetryActorLimits]).
 */
internal class WorkerChannels {
    val wake = Channel<Unit>(Channel.CONFLATED)
    val internal = Channel<InternalMessage>(Channel.UNLIMITED)
    val critical = Channel<ChannelElement>(64)
    val normal = Channel<ChannelElement>(512)

    @Volatile
    var wakeChannelClosed = false

    fun offer(entry: TelemetryEntry): Boolean = when (entry) {
        is Critical -> critical.trySend(entry.envelope).isSuccess
        is Normal -> normal.trySend(entry.envelope).isSuccess
    }

    fun close() {
        wake.close()
    }
}
