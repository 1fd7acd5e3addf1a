package telemetry2

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

/** Holds the open pipeline and the ready signal of the last one stored. */
internal class PipelineSlot {
    val ref = AtomicReference<EventPipeline?>(null)

    @Volatile
    var ready: CompletableDeferred<*>? = null
        private set

    fun store(pipeline: EventPipeline, ready: CompletableDeferred<*>) {
        this.ready = ready
        ref.set(pipeline)
    }
}
