/*
 * Stateless dispatch message with one shared INSTANCE. equals accepts any ForceFlush and hashCode
 * is a fixed constant, so all instances compare equal regardless of identity.
 */
package telemetry2;

public final class ForceFlush implements DispatchMessage {
    public static final ForceFlush INSTANCE = new ForceFlush();

    @Override
    public final String toString() {
        return "ForceFlush";
    }

    @Override
    public final int hashCode() {
        return -1455743954;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ForceFlush)) return false;
        return true;
    }
}
