/*
 * Orders integer indices into the pipeline's queue by the priority of the event at each index,
 * reading the queue at compare time. It is the first stage of a chain in which the queue timestamp
 * and sequence comparators wrap it for tie-breaks.
 */
package telemetry2;

import java.util.Comparator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.comparisons.ComparisonsKt;

public final class QueuePriorityComparator implements Comparator {
    public final EventPipeline actor;

    public QueuePriorityComparator(EventPipeline actor) {
        this.actor = actor;
    }

    // Compares queue indices by the priority rank of the queued event; lower rank sorts first.
    @Override
    public final int compare(Object a1, Object b1) {
        // Both arguments are boxed Numbers used as indices into actor.queue, not events
        // themselves.
        int index = ((Number) a1).intValue();
        int rank;
        // Ordinal to rank: 2 first, then 3, 1, 0, which is not the order EventPriorityComparator
        // uses. Comparing ordinal 2 with ordinal 0 gives ranks 0 and 3, a negative result, so the
        // ordinal-2 index sorts first. Any other ordinal throws NoWhenBranchMatchedException.
        switch (((StoredTelemetryEvent) this.actor.queue.get(index)).wire.priority.ordinal()) {
            case 0: rank = 3; break;
            case 1: rank = 2; break;
            case 2: rank = 0; break;
            case 3: rank = 1; break;
            default: throw new NoWhenBranchMatchedException();
        }
        Integer a = Integer.valueOf(rank);
        int index1 = ((Number) b1).intValue();
        int rank1;
        switch (((StoredTelemetryEvent) this.actor.queue.get(index1)).wire.priority.ordinal()) {
            case 0: rank1 = 3; break;
            case 1: rank1 = 2; break;
            case 2: rank1 = 0; break;
            case 3: rank1 = 1; break;
            default: throw new NoWhenBranchMatchedException();
        }
        Integer b = Integer.valueOf(rank1);
        return ComparisonsKt.compareValues(a, b);
    }
}
