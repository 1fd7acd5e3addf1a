package telemetry2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Last tie-break after priority rank and wire timestamp. Equal events keep the order of
 * sequence.
 */
public final class QueueSequenceComparator implements Comparator {
    public final QueueTimestampComparator timestampComparator;
    public final EventPipeline actor;

    public QueueSequenceComparator(QueueTimestampComparator timestampComparator, EventPipeline actor) {
        this.timestampComparator = timestampComparator;
        this.actor = actor;
    }

    @Override
    public final int compare(Object a, Object b) {
        int result = this.timestampComparator.compare(a, b);
        if (result != 0) {
            return result;
        }
        int index = ((Number) a).intValue();
        Long a1 = this.actor.queue.get(index).sequence;
        int index1 = ((Number) b).intValue();
        Long b1 = this.actor.queue.get(index1).sequence;
        // A null sequence sorts before any non-null one.
        return ComparisonsKt.compareValues(a1, b1);
    }
}
