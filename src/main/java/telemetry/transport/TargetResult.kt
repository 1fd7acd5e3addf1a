package telemetry.transport

/** What [TargetPolicy.validate] decides for an STS reply's upload target. */
internal sealed class TargetResult

internal typealias TargetAccepted = ValidResult

/** The endpoint, project or logstore is not one the SDK uploads to. */
internal object TargetRejected : TargetResult() {
    override fun toString(): String = "Rejected"
}
