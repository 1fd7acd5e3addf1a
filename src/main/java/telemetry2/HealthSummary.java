/*
 * Dispatch message carrying only a generation number; equality and hashing depend on that long
 * alone.
 */
package telemetry2;

public final class HealthSummary implements DispatchMessage {
    public final long generation;

    public HealthSummary(long generation) {
        this.generation = generation;
    }

    @Override
    public final String toString() {
        return "HealthSummary(generation=" + this.generation + ")";
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the upper and lower 32 bits, so generations 1 and 1L<<32 both hash to
        // 1 yet stay unequal.
        return Long.hashCode(this.generation);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HealthSummary)) return false;
        HealthSummary o = (HealthSummary) other;
        if (this.generation != o.generation) return false;
        return true;
    }
}
