package telemetry

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The one event-name enum of both telemetry packages. The letter names are names too; [value], the
 * wire form, is the constant's own name.
 */
@Serializable
enum class EventName {
    Initialize, TravelStart, SPAN_START, SPAN_UNTRACKED, STATE, CONTEXT, SESSION, TRANSITION,
    STAGE_START, STAGE_END, ERROR, TravelIdChanged, StageError, StageSucceeded, StageFailed,
    RecorderStatus, TransitionSucceeded, TransitionFailed, Progress, KindReported, FirstReported,
    Warning, Completed,
    c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, s, t, u, v, w, x, y, z, A, B, C;

    val value: String get() = name

    companion object {
        /** The serializer, read from Java by telemetry2.EventNameCompanion. */
        @JvmField
        val serializerDelegate: Lazy<KSerializer<EventName>> = lazy { serializer() }
    }
}
