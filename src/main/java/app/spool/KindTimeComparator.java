/*
 * Adds a second key to KindComparator's priority ordering. Events whose priorities tie are ordered
 * by wire timestampMillis, earlier first.
 */
package app.spool;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import telemetry2.StoredTelemetryEvent;

public final class KindTimeComparator implements Comparator {
    public final KindComparator kindComparator;

    public final int compare(Object input_a, Object input_b) {
        int result;
        if ((result = this.kindComparator.compare(input_a, input_b)) != 0) {
            return result;
        }
        // Reached only on a priority tie. compareValues places a null timestamp before any
        // non-null one.
        return ComparisonsKt.compareValues(((StoredTelemetryEvent) input_a).wire.timestampMillis, ((StoredTelemetryEvent) input_b).wire.timestampMillis);
    }

    public KindTimeComparator(KindComparator kindComparator) {
        super();
        this.kindComparator = kindComparator;
    }
}
