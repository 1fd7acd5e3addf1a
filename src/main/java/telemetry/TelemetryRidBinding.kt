/*
 * Pairs an initialization id with an optional rid. toString hides the rid, while equals and
 * hashCode still take it into account.
 */
package telemetry

internal class TelemetryRidBinding(
    val initializationId: String,
    val rid: String?,
) {
    override fun toString(): String {
        return "TelemetryRidBinding(initializationId=$initializationId,rid=<redacted>)"
    }

    override fun hashCode(): Int {
        var result = initializationId.hashCode()
        // A null rid contributes 0 here through Kotlin's nullable hashCode extension.
        result = 31 * result + rid.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TelemetryRidBinding) return false
        if (initializationId != other.initializationId) return false
        if (rid != other.rid) return false
        return true
    }
}
