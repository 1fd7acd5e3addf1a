/*
 * Sorts TravelState objects by summaryVersion through compareValues, so a null version, if one
 * occurs, sorts first.
 */
package telemetry2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SummaryVersionComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Orders travel states by summaryVersion, smallest first.
        return ComparisonsKt.compareValues(((TravelState) a).summaryVersion, ((TravelState) b).summaryVersion);
    }
}
