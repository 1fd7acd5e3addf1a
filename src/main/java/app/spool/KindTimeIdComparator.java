/*
 * Completes the chain of KindComparator, then KindTimeComparator, then sequence. Each level
 * decides only when the level above returns 0, so two events compare equal only if priority,
 * timestamp and sequence all match.
 */
package app.spool;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import telemetry2.StoredTelemetryEvent;

/**
 * Final tiebreak on sequence after kind and wire timestamp. Null values sort before any
 * value.
 */
public final class KindTimeIdComparator implements Comparator {
    public final KindTimeComparator kindTimeComparator;

    public final int compare(Object input_a, Object input_b) {
        int result;
        if ((result = this.kindTimeComparator.compare(input_a, input_b)) != 0) {
            return result;
        }
        // Both arguments must be StoredTelemetryEvent objects, or the cast throws
        // ClassCastException.
        return ComparisonsKt.compareValues(((StoredTelemetryEvent) input_a).sequence, ((StoredTelemetryEvent) input_b).sequence);
    }

    public KindTimeIdComparator(KindTimeComparator kindTimeComparator) {
        super();
        this.kindTimeComparator = kindTimeComparator;
    }
}
