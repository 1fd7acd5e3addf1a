/*
 * Orders indexes into spool.events by PriorityKeyComparator's rank first. Only on a rank tie are
 * the indexed events ordered by wire timestampMillis, earlier first.
 */
package app.spool;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import telemetry2.StoredTelemetryEvent;

public final class PriorityKeyTimeComparator implements Comparator {
    public final PriorityKeyComparator priorityKeyComparator;
    public final EventSpool spool;

    public final int compare(Object input_a, Object input_b) {
        int result;
        if ((result = this.priorityKeyComparator.compare(input_a, input_b)) != 0) {
            return result;
        }
        // The wrapped comparator holds its own spool reference. Both must point at the same events
        // list for the two keys to describe the same event.
        int a = ((Number) input_a).intValue();

        Long l = ((StoredTelemetryEvent) this.spool.events.get(a)).wire.timestampMillis;

        int b = ((Number) input_b).intValue();

        return ComparisonsKt.compareValues(l, ((StoredTelemetryEvent) this.spool.events.get(b)).wire.timestampMillis);
    }

    public PriorityKeyTimeComparator(PriorityKeyComparator priorityKeyComparator, EventSpool spool) {
        super();
        this.priorityKeyComparator = priorityKeyComparator;
        this.spool = spool;
    }
}
