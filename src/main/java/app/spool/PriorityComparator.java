/*
 * Sorts list positions rather than events. Each argument is a Number index into spool.events, and
 * the two indexed events are ordered by EventSpool.rankOf of their wire priority, lower rank
 * first.
 */
package app.spool;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import telemetry2.StoredTelemetryEvent;

public final class PriorityComparator implements Comparator {
    public final EventSpool spool;

    public final int compare(Object input_a, Object input_b) {
        int a = ((Number) input_a).intValue();
        Integer rankA = EventSpool.rankOf(this.spool, ((StoredTelemetryEvent) this.spool.events.get(a)).wire.priority);

        int b = ((Number) input_b).intValue();

        // An index outside spool.events makes get throw.
        return ComparisonsKt.compareValues(rankA, EventSpool.rankOf(this.spool, ((StoredTelemetryEvent) this.spool.events.get(b)).wire.priority));
    }

    public PriorityComparator(EventSpool spool) {
        super();
        this.spool = spool;
    }
}
