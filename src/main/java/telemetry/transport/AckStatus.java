/*
 * Stateless TelemetryResponse shared through instance. Any two AckStatus objects are equal, the
 * hash is a fixed constant, and it prints as Ack.
 */
package telemetry.transport;

public final class AckStatus extends TelemetryResponse {
    public static final AckStatus instance = new AckStatus();

    public final String toString() {
        return "Ack";
    }

    public final int hashCode() {
        return -1567515649;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AckStatus)) return false;
        return true;
    }
}
