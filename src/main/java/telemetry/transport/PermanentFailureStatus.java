/*
 * Shared TelemetryResponse that OkHttpUploadCallWithTimeout returns on a RuntimeException. Any two
 * instances are equal, and its toString matches PermanentFailureResult despite the different base
 * class.
 */
package telemetry.transport;

public final class PermanentFailureStatus extends TelemetryResponse {
    public static final PermanentFailureStatus instance = new PermanentFailureStatus();

    public final String toString() {
        return "PermanentFailure";
    }

    public final int hashCode() {
        return -341958330;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PermanentFailureStatus)) return false;
        return true;
    }
}
