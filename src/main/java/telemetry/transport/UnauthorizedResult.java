/*
 * Shared UploadResult that OkHttpUploadCall returns for status 401 or 403. Instances compare equal
 * by type and hash to a fixed constant.
 */
package telemetry.transport;

public final class UnauthorizedResult extends UploadResult {
    public static final UnauthorizedResult instance = new UnauthorizedResult();

    public final String toString() {
        return "Unauthorized";
    }

    public final int hashCode() {
        return -991079080;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UnauthorizedResult)) return false;
        return true;
    }
}
