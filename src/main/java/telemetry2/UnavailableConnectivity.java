/*
 * Connectivity state with no flags, the counterpart of ActiveConnectivity. It has one shared
 * INSTANCE, equality by type alone and a constant hash, so any two instances are equal.
 */
package telemetry2;

public final class UnavailableConnectivity implements ConnectivityState {
    public static final UnavailableConnectivity INSTANCE = new UnavailableConnectivity();

    @Override
    public final String toString() {
        return "Unavailable";
    }

    @Override
    public final int hashCode() {
        return -754535126;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UnavailableConnectivity)) return false;
        return true;
    }
}
