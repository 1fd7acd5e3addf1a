package telemetry2;

import java.util.Comparator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.comparisons.ComparisonsKt;

public final class EventPriorityComparator implements Comparator {
    public EventPriorityComparator(EventPipeline actor) {
    }

    // Compares stored events by the priority rank of their wire event; lower rank sorts first.
    @Override
    public final int compare(Object a, Object b) {
        int rank;
        switch (((StoredTelemetryEvent) a).wire.priority.ordinal()) {
            // Ordinal to rank: 0 first, then 1, 3, 2. This order differs from
            // QueuePriorityComparator, which puts ordinal 2 first. Unknown ordinals throw
            // NoWhenBranchMatchedException.
            case 0: rank = 0; break;
            case 1: rank = 1; break;
            case 2: rank = 3; break;
            case 3: rank = 2; break;
            default: throw new NoWhenBranchMatchedException();
        }
        Integer a1 = Integer.valueOf(rank);
        int rank1;
        switch (((StoredTelemetryEvent) b).wire.priority.ordinal()) {
            case 0: rank1 = 0; break;
            case 1: rank1 = 1; break;
            case 2: rank1 = 3; break;
            case 3: rank1 = 2; break;
            default: throw new NoWhenBranchMatchedException();
        }
        Integer b1 = Integer.valueOf(rank1);
        return ComparisonsKt.compareValues(a1, b1);
    }
}
