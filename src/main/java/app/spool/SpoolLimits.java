/*
 * Holds fixed spool caps: 500 events and 524288 encrypted bytes (512 KiB). Events are kept for 24
 * hours (86,400,000 ms) and private fields for one hour (3,600,000 ms).
 */
package app.spool;

public final class SpoolLimits {
    public static final long MAX_AGE_MILLIS = 86_400_000L;
    public static final long MAX_PRIVATE_TELEMETRY_AGE_MILLIS = 3_600_000L;

    public final int getMaxCount() {
        return 500;
    }

    public final int getMaxEncryptedBytes() {
        return 524288;
    }

    public final String toString() {
        return "SpoolLimits(maxEvents=" + 500 + ", maxEncryptedBytes=" + 524288 + ", eventTtlMs=" + MAX_AGE_MILLIS + ", privateFieldsTtlMs=" + MAX_PRIVATE_TELEMETRY_AGE_MILLIS + ")";
    }

    public final int hashCode() {
        int result = Integer.hashCode(500);
        result = result * 31 + Integer.hashCode(524288);
        result = result * 31 + Long.hashCode(MAX_AGE_MILLIS);
        result = result * 31 + Long.hashCode(MAX_PRIVATE_TELEMETRY_AGE_MILLIS);
        return result;
    }

    /**
     * Every value is a constant and there is no instance state, so any two SpoolLimits are equal,
     * which matches the fixed hashCode.
     */
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SpoolLimits)) return false;
        return true;
    }
}
