package telemetry2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Last tie-break after priority rank and wire timestamp. A null sequence sorts before any
 * non-null one.
 */
public final class EventSequenceComparator implements Comparator {
    public final EventTimestampComparator timestampComparator;

    public EventSequenceComparator(EventTimestampComparator timestampComparator) {
        this.timestampComparator = timestampComparator;
    }

    @Override
    public final int compare(Object a, Object b) {
        int result = this.timestampComparator.compare(a, b);
        if (result != 0) {
            return result;
        }
        return ComparisonsKt.compareValues(((StoredTelemetryEvent) a).sequence, ((StoredTelemetryEvent) b).sequence);
    }
}
