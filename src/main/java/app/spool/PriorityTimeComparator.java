/*
 * Orders indexes into spool.events by rank through PriorityComparator. For equal ranks it then
 * orders by the indexed events' wire timestampMillis, earlier first, and a null timestamp sorts
 * before any value.
 */
package app.spool;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import telemetry2.StoredTelemetryEvent;

public final class PriorityTimeComparator implements Comparator {
    public final PriorityComparator priorityComparator;
    public final EventSpool spool;

    public final int compare(Object input_a, Object input_b) {
        int result;
        if ((result = this.priorityComparator.compare(input_a, input_b)) != 0) {
            return result;
        }
        // Example: indexes 3 and 7 with equal rank and timestamps 1000 and 900 compare positive,
        // so 7 sorts first.
        int a = ((Number) input_a).intValue();

        Long l = ((StoredTelemetryEvent) this.spool.events.get(a)).wire.timestampMillis;

        int b = ((Number) input_b).intValue();

        return ComparisonsKt.compareValues(l, ((StoredTelemetryEvent) this.spool.events.get(b)).wire.timestampMillis);
    }

    public PriorityTimeComparator(PriorityComparator priorityComparator, EventSpool spool) {
        super();
        this.priorityComparator = priorityComparator;
        this.spool = spool;
    }
}
