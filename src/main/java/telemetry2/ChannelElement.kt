package telemetry2

/**
 * What the record channels carry: one message and the wall-clock time it was offered.
 */
class ChannelElement(
    val message: DispatchMessage,
    val enqueuedAtMillis: Long,
)

/** Routes a [ChannelElement] to the critical or the normal channel. */
sealed interface TelemetryEntry

/** What the internal channel carries: the worker's own messages (call results, timers). */
class InternalMessage(val message: DispatchMessage)

/** Select result for the normal channel. */
class NormalEvent(val element: ChannelElement)

/** Select result for the internal channel. */
class EventSignal(val event: InternalMessage)

/** Select result for the wake channel. */
object WakeSignal
