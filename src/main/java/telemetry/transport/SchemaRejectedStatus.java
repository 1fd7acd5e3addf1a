/*
 * Stateless TelemetryResponse variant shared through instance. All SchemaRejectedStatus objects
 * are equal, hashCode is a fixed constant, and toString yields SchemaRejected.
 */
package telemetry.transport;

public final class SchemaRejectedStatus extends TelemetryResponse {
    public static final SchemaRejectedStatus instance = new SchemaRejectedStatus();

    public final String toString() {
        return "SchemaRejected";
    }

    public final int hashCode() {
        return -1687571447;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SchemaRejectedStatus)) return false;
        return true;
    }
}
