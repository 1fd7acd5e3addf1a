/*
 * Dispatch message naming one flush request by a long token; equality and hashing use only the
 * token, so two requests with the same token are equal.
 */
package telemetry2;

public final class Flush implements DispatchMessage {
    public final long token;

    public Flush(long token) {
        this.token = token;
    }

    @Override
    public final String toString() {
        return "Flush(token=" + this.token + ")";
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.token);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Flush)) return false;
        Flush o = (Flush) other;
        if (this.token != o.token) return false;
        return true;
    }
}
