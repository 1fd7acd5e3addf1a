/*
 * Dispatch message carrying a generation and a version counter, with value equality over both
 * longs, so two messages with the same pair are equal.
 */
package telemetry2;

public final class CommandSummary implements DispatchMessage {
    public final long generation;
    public final long version;

    public CommandSummary(long generation, long version) {
        this.generation = generation;
        this.version = version;
    }

    @Override
    public final String toString() {
        return "CommandSummary(generation=" + this.generation + ", version=" + this.version + ")";
    }

    @Override
    public final int hashCode() {
        // Combines as hash(generation) * 31 + hash(version), so swapping the two values usually
        // gives a different hash.
        int result = Long.hashCode(this.generation) * 31;
        return Long.hashCode(this.version) + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CommandSummary)) return false;
        CommandSummary o = (CommandSummary) other;
        if (this.generation != o.generation) return false;
        if (this.version != o.version) return false;
        return true;
    }
}
