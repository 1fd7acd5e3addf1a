/*
 * An UploadResult without state, reached through the static instance; equals accepts any
 * BadRequestResult and hashCode returns a fixed number, which keeps the two consistent.
 */
package telemetry.transport;

/**
 * Stateless singleton for 400 and 404 responses. All instances are equal.
 */
public final class BadRequestResult extends UploadResult {
    public static final BadRequestResult instance = new BadRequestResult();

    public final String toString() {
        return "BadRequest";
    }

    public final int hashCode() {
        return 1633307370;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BadRequestResult)) return false;
        return true;
    }
}
