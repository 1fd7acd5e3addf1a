/*
 * Immutable value holding three counts: expired events, evicted events and events whose private
 * fields were stripped. equals compares all three fields, hashCode folds them with multiplier 31,
 * and getChanged is true when any count is nonzero.
 */
package app.spool;

public final class SpoolMaintenanceDelta {
    /**
     * Plain constructor that stores the counts unchecked, so negative values are accepted.
     */
    public SpoolMaintenanceDelta(int expiredEvents, int evictedEvents, int strippedPrivateFields) {
        this.expiredEvents = expiredEvents;
        this.evictedEvents = evictedEvents;
        this.strippedPrivateFields = strippedPrivateFields;
    }

    public final String toString() {
        return "SpoolMaintenanceDelta(expiredEvents=" + this.expiredEvents + ", evictedEvents=" + this.evictedEvents + ", strippedPrivateFields=" + this.strippedPrivateFields + ")";
    }

    /**
     * Example: counts 1, 2, 3 give (1*31+2)*31+3 = 1026.
     */
    public final int hashCode() {
        int result = Integer.hashCode(this.expiredEvents);
        result = result * 31 + Integer.hashCode(this.evictedEvents);
        result = result * 31 + Integer.hashCode(this.strippedPrivateFields);
        return result;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SpoolMaintenanceDelta)) return false;
        SpoolMaintenanceDelta that = (SpoolMaintenanceDelta) other;
        // All three counts must match. Two deltas with the same total but a different split are
        // unequal.
        if (this.expiredEvents != that.expiredEvents) return false;
        if (this.evictedEvents != that.evictedEvents) return false;
        if (this.strippedPrivateFields != that.strippedPrivateFields) return false;
        return true;
    }

    public final int expiredEvents;
    public final int evictedEvents;
    public final int strippedPrivateFields;

    /**
     * Mask 7 sets bits 1, 2 and 4, so every count starts at 0.
     */
    public SpoolMaintenanceDelta() {
        this(0, 0, 0, 7, 0);
    }

    /**
     * True when the pass removed or stripped anything, so the snapshot needs rewriting.
     */
    public final boolean getChanged() {
        return this.expiredEvents != 0 || this.evictedEvents != 0 || this.strippedPrivateFields != 0;
    }

    // Default-arguments constructor: each set bit in mask resets the matching field to 0
    public SpoolMaintenanceDelta(int expiredEvents, int evictedEvents, int strippedPrivateFields, int mask, int defaultsMarker) {
        int expired = expiredEvents;
        int evicted = evictedEvents;
        int stripped = strippedPrivateFields;
        // Example: mask 5 with arguments 4, 5, 6 yields counts 0, 5, 0, since bits 1 and 4 are
        // set.
        if ((mask & 1) != 0) expired = 0;
        if ((mask & 2) != 0) {
            evicted = 0;
        }
        if ((mask & 4) != 0) {
            stripped = 0;
        }
        this.expiredEvents = expired;
        this.evictedEvents = evicted;
        this.strippedPrivateFields = stripped;
    }
}
