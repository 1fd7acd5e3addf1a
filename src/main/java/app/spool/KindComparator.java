/*
 * Orders StoredTelemetryEvent objects by the declaration position of their wire priority constant,
 * so earlier constants come first.
 */
package app.spool;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import telemetry2.StoredTelemetryEvent;

public final class KindComparator implements Comparator {
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(Integer.valueOf(((StoredTelemetryEvent) a).wire.priority.ordinal()), Integer.valueOf(((StoredTelemetryEvent) b).wire.priority.ordinal()));
    }
}
