/*
 * Stateless TelemetryResponse variant reached through instance. Equality is by type alone, the
 * hash code is a fixed constant, and toString gives PayloadTooLarge.
 */
package telemetry.transport;

public final class PayloadTooLargeStatus extends TelemetryResponse {
    public static final PayloadTooLargeStatus instance = new PayloadTooLargeStatus();

    public final String toString() {
        return "PayloadTooLarge";
    }

    public final int hashCode() {
        return -705283989;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PayloadTooLargeStatus)) return false;
        return true;
    }
}
