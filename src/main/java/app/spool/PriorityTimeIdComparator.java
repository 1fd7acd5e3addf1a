package app.spool;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import telemetry2.StoredTelemetryEvent;

/**
 * Third tiebreak: events with the same rank and wire timestamp are ordered by sequence,
 * oldest first.
 */
public final class PriorityTimeIdComparator implements Comparator {
    public final PriorityTimeComparator priorityTimeComparator;
    public final EventSpool spool;

    public final int compare(Object input_a, Object input_b) {
        int result;
        // sequence is read only when both rank and timestamp tie.
        if ((result = this.priorityTimeComparator.compare(input_a, input_b)) != 0) {
            return result;
        }
        int a = ((Number) input_a).intValue();

        Long l = ((StoredTelemetryEvent) this.spool.events.get(a)).sequence;

        int b = ((Number) input_b).intValue();

        return ComparisonsKt.compareValues(l, ((StoredTelemetryEvent) this.spool.events.get(b)).sequence);
    }

    public PriorityTimeIdComparator(PriorityTimeComparator priorityTimeComparator, EventSpool spool) {
        super();
        this.priorityTimeComparator = priorityTimeComparator;
        this.spool = spool;
    }
}
