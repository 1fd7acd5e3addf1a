/*
 * Shared UploadResult that OkHttpUploadCall returns for unmapped status codes and for a
 * RuntimeException. It prints PermanentFailure, as PermanentFailureStatus does, so toString cannot
 * tell the two apart.
 */
package telemetry.transport;

public final class PermanentFailureResult extends UploadResult {
    public static final PermanentFailureResult instance = new PermanentFailureResult();

    public final String toString() {
        return "PermanentFailure";
    }

    public final int hashCode() {
        return -185557152;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PermanentFailureResult)) return false;
        return true;
    }
}
