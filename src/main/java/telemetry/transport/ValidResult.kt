/*
 * Wraps an SlsTarget as the valid case of TargetResult.
 */
package telemetry.transport

internal data class ValidResult(val target: SlsTarget) : TargetResult() {
    override fun toString(): String = "Valid(target=$target)"
}
