/*
 * Immutable value of nine boolean flags describing an active connection, one ConnectivityState
 * alongside the flagless UnavailableConnectivity. Equality, hashing and the text form each cover
 * all nine fields in the same order, so two instances with matching flags are interchangeable as
 * map keys or set members.
 */
package telemetry2;

public final class ActiveConnectivity implements ConnectivityState {
    public final boolean capabilitiesAvailable;
    public final boolean validated;
    public final boolean internet;
    public final boolean suspended;
    public final boolean blocked;
    public final boolean wifi;
    public final boolean cellular;
    public final boolean wiredEthernet;
    /**
     * The mask constructor always passes false here, so only the nine-argument constructor can
     * make this true.
     */
    public final boolean loopback;

    public ActiveConnectivity(boolean capabilitiesAvailable, boolean validated, boolean internet, boolean suspended, boolean blocked, boolean wifi, boolean cellular, boolean wiredEthernet, boolean loopback) {
        this.capabilitiesAvailable = capabilitiesAvailable;
        this.validated = validated;
        this.internet = internet;
        this.suspended = suspended;
        this.blocked = blocked;
        this.wifi = wifi;
        this.cellular = cellular;
        this.wiredEthernet = wiredEthernet;
        this.loopback = loopback;
    }

    // Default-argument constructor: each set bit in mask replaces the matching argument with its default.
    public ActiveConnectivity(boolean validated, boolean internet, boolean suspended, boolean blocked, boolean wifi, boolean cellular, boolean wiredEthernet, int mask) {
        // Bits 2 through 128 each force one argument, from validated to wiredEthernet in order, to
        // false, while bit 1 alone decides capabilitiesAvailable. For mask 6, validated and
        // internet become false, the other arguments pass through, and capabilitiesAvailable is
        // false because bit 1 is clear.
        this((mask & 1) != 0, ((mask & 2) != 0) ? false : validated, ((mask & 4) != 0) ? false : internet, ((mask & 8) != 0) ? false : suspended, ((mask & 16) != 0) ? false : blocked, ((mask & 32) != 0) ? false : wifi, ((mask & 64) != 0) ? false : cellular, ((mask & 128) != 0) ? false : wiredEthernet, false);
    }

    @Override
    public final String toString() {
        return "Active(capabilitiesAvailable=" + this.capabilitiesAvailable + ", validated=" + this.validated + ", internet=" + this.internet + ", suspended=" + this.suspended + ", blocked=" + this.blocked + ", wifi=" + this.wifi + ", cellular=" + this.cellular + ", wiredEthernet=" + this.wiredEthernet + ", loopback=" + this.loopback + ")";
    }

    @Override
    public final int hashCode() {
        // Folds the fields left to right as result = (previous + hash) * 31, with no multiply
        // after the last field. Boolean.hashCode gives 1231 for true and 1237 for false, so every
        // flag changes the result. Keep the field order the same as in equals.
        int result = Boolean.hashCode(this.capabilitiesAvailable) * 31;
        int result1 = (Boolean.hashCode(this.validated) + result) * 31;
        int result2 = (Boolean.hashCode(this.internet) + result1) * 31;
        int result3 = (Boolean.hashCode(this.suspended) + result2) * 31;
        int result4 = (Boolean.hashCode(this.blocked) + result3) * 31;
        int result5 = (Boolean.hashCode(this.wifi) + result4) * 31;
        int result6 = (Boolean.hashCode(this.cellular) + result5) * 31;
        int result7 = (Boolean.hashCode(this.wiredEthernet) + result6) * 31;
        return Boolean.hashCode(this.loopback) + result7;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // A null argument fails the instanceof test, so equals(null) returns false.
        if (!(other instanceof ActiveConnectivity)) return false;
        ActiveConnectivity o = (ActiveConnectivity) other;
        if (this.capabilitiesAvailable != o.capabilitiesAvailable) return false;
        if (this.validated != o.validated) return false;
        if (this.internet != o.internet) return false;
        if (this.suspended != o.suspended) return false;
        if (this.blocked != o.blocked) return false;
        if (this.wifi != o.wifi) return false;
        if (this.cellular != o.cellular) return false;
        if (this.wiredEthernet != o.wiredEthernet) return false;
        if (this.loopback != o.loopback) return false;
        return true;
    }
}
