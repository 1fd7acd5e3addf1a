package telemetry.transport;

/**
 * Stateless singleton for 408, 429 and 5xx responses and network errors. All instances are equal.
 */
public final class RetryableFailureResult extends UploadResult {
    public static final RetryableFailureResult instance = new RetryableFailureResult();

    public final String toString() {
        return "RetryableFailure";
    }

    public final int hashCode() {
        return -2146909368;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RetryableFailureResult)) return false;
        return true;
    }
}
