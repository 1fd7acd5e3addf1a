/*
 * Second stage of the queue-index ordering: priority rank decides first, and only on a tie are the
 * wire timestamps of the two indexed events compared.
 */
package telemetry2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class QueueTimestampComparator implements Comparator {
    public final QueuePriorityComparator priorityComparator;
    public final EventPipeline actor;

    public QueueTimestampComparator(QueuePriorityComparator priorityComparator, EventPipeline actor) {
        this.priorityComparator = priorityComparator;
        this.actor = actor;
    }

    @Override
    public final int compare(Object a, Object b) {
        int result = this.priorityComparator.compare(a, b);
        if (result != 0) {
            return result;
        }
        // The same indices are looked up in actor.queue again, so this stage reads the queue as it
        // stands at the moment of the call.
        int index = ((Number) a).intValue();
        Long a1 = ((StoredTelemetryEvent) this.actor.queue.get(index)).wire.timestampMillis;
        int index1 = ((Number) b).intValue();
        Long b1 = ((StoredTelemetryEvent) this.actor.queue.get(index1)).wire.timestampMillis;
        // A null timestamp sorts before any non-null one; otherwise earlier timestamps come first.
        return ComparisonsKt.compareValues(a1, b1);
    }
}
