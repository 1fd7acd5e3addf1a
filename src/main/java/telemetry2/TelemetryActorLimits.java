/*
 * Fixed set of capacity and limit constants that appear only in toString and hashCode. With no
 * fields, every instance equals every other and all share one hash value.
 */
package telemetry2;

public final class TelemetryActorLimits {
    @Override
    public final String toString() {
        // The byte limits work out to 262144 = 256 KiB and 1048576 = 1 MiB; the summary window of
        // 10000 ms is ten seconds.
        return "TelemetryActorLimits(criticalCapacity=" + 64 + ", normalCapacity=" + 512 + ", memoryEventLimit=" + 512 + ", memoryByteLimit=" + 262144 + ", commandEventLimitPerTravel=" + 3000 + ", commandByteLimitPerTravel=" + 1048576L + ", commandSummaryWindowMs=" + 10000L + ")";
    }

    @Override
    public final int hashCode() {
        // Same 31-multiplier fold over the seven constants, so the value never changes between
        // calls or instances.
        int result = Integer.hashCode(64) * 31;
        int result1 = (Integer.hashCode(512) + result) * 31;
        int result2 = (Integer.hashCode(512) + result1) * 31;
        int result3 = (Integer.hashCode(262144) + result2) * 31;
        int result4 = (Integer.hashCode(3000) + result3) * 31;
        int result5 = (Long.hashCode(1048576L) + result4) * 31;
        return Long.hashCode(10000L) + result5;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TelemetryActorLimits)) return false;
        return true;
    }
}
