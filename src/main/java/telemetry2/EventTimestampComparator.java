/*
 * Second stage of the stored-event ordering: it defers to the priority comparator, and only on a
 * tie compares wire timestamps. EventSequenceComparator wraps it for the final tie-break.
 */
package telemetry2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class EventTimestampComparator implements Comparator {
    public final EventPriorityComparator priorityComparator;

    public EventTimestampComparator(EventPriorityComparator priorityComparator) {
        this.priorityComparator = priorityComparator;
    }

    @Override
    public final int compare(Object a, Object b) {
        int result = this.priorityComparator.compare(a, b);
        if (result != 0) {
            return result;
        }
        // compareValues puts a null timestamp before any non-null one; otherwise earlier
        // timestamps come first.
        return ComparisonsKt.compareValues(((StoredTelemetryEvent) a).wire.timestampMillis, ((StoredTelemetryEvent) b).wire.timestampMillis);
    }
}
